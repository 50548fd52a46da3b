// Stands in for the central server's data as the engine reaches it: one registry handing out the
// node, backup destination and VM disk repositories below.
package stubs.server;

import eu.jaldato.vprotect.engine.api.RepositoryRegistry;

public final class CentralServerRepositories implements RepositoryRegistry {
    private final InMemoryNodeRepository node;
    private final InMemoryBackupDestinationRepository backupDestination = new InMemoryBackupDestinationRepository();
    private final InMemoryVirtualMachineDiskRepository virtualMachineDisk = new InMemoryVirtualMachineDiskRepository();

    public CentralServerRepositories(String generalExportPath) {
        this.node = new InMemoryNodeRepository(generalExportPath);
    }

    @Override
    public InMemoryNodeRepository node() {
        return node;
    }

    @Override
    public InMemoryBackupDestinationRepository backupDestination() {
        return backupDestination;
    }

    @Override
    public InMemoryVirtualMachineDiskRepository virtualMachineDisk() {
        return virtualMachineDisk;
    }
}
