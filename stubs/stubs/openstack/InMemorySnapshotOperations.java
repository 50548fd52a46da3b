// Stands for the cloud's instance snapshots: one Cinder snapshot per attached volume, either
// tagged with the instance snapshot's uuid (per disk) or grouped under it (generic volume group).
package stubs.openstack;

import eu.jaldato.vprotect.engine.api.domain.Backup;
import eu.jaldato.vprotect.engine.api.domain.OpenstackSnapshotStrategy;
import eu.jaldato.vprotect.engine.api.domain.ProtectedEntitySnapshot;
import eu.jaldato.vprotect.engine.api.domain.protectedentities.VirtualMachine;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.strategy.OpenstackSnapshotOperations;

import java.util.UUID;

public class InMemorySnapshotOperations implements OpenstackSnapshotOperations {
    private final InMemoryCloud cloud;
    private final OpenstackSnapshotStrategy strategy;

    public InMemorySnapshotOperations(InMemoryCloud cloud, OpenstackSnapshotStrategy strategy) {
        this.cloud = cloud;
        this.strategy = strategy;
    }

    @Override
    public ProtectedEntitySnapshot create(VirtualMachine vm, Backup backup) {
        String uuid = UUID.randomUUID().toString();
        boolean group = strategy == OpenstackSnapshotStrategy.GENERIC_VOLUME_GROUP;
        synchronized (cloud) {
            for (String volumeId : cloud.server(vm.getUuid()).volumeIds) {
                cloud.snapshot(volumeId, group ? null : uuid, group ? uuid : null);
            }
        }
        return new ProtectedEntitySnapshot(UUID.randomUUID().toString(), uuid);
    }

    @Override
    public void remove(ProtectedEntitySnapshot snapshot, Backup backup) {
        cloud.snapshots().stream()
                .filter(s -> snapshot.getUuid().equals(s.tag()) || snapshot.getUuid().equals(s.groupSnapshotId()))
                .forEach(s -> cloud.deleteSnapshot(s.id()));
    }
}
