package eu.jaldato.vprotect.engine.virtualprovider.openstack.strategy;

import eu.jaldato.vprotect.engine.api.domain.Backup;
import eu.jaldato.vprotect.engine.api.domain.ProtectedEntitySnapshot;
import eu.jaldato.vprotect.engine.api.domain.protectedentities.VirtualMachine;

/**
 * Takes and removes instance snapshots, handed in by the caller.
 */
public interface OpenstackSnapshotOperations {
    ProtectedEntitySnapshot create(VirtualMachine vm, Backup backup);

    void remove(ProtectedEntitySnapshot snapshot, Backup backup);
}
