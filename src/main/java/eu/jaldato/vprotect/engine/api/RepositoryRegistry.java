/*
 * Groups the three repositories the engine uses for nodes, backup destinations and VM disks;
 * BackupExample saves a VM's disks through virtualMachineDisk() under the VM guid.
 */
package eu.jaldato.vprotect.engine.api;

import eu.jaldato.vprotect.engine.api.repository.BackupDestinationRepository;
import eu.jaldato.vprotect.engine.api.repository.NodeRepository;
import eu.jaldato.vprotect.engine.api.repository.VirtualMachineDiskRepository;

/**
 * The central server's repositories, handed in by the caller.
 */
public interface RepositoryRegistry {
    NodeRepository node();

    BackupDestinationRepository backupDestination();

    VirtualMachineDiskRepository virtualMachineDisk();
}
