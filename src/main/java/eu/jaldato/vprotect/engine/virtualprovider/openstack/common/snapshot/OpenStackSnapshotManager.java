/*
 * Looks up a volume's snapshot either by the snapshot's own uuid or by the uuid of a group
 * snapshot.
 */
package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.snapshot;

import org.openstack4j.model.storage.block.VolumeSnapshot;

/**
 * Cinder snapshots of the cloud.
 */
public interface OpenStackSnapshotManager {
    VolumeSnapshot findOrThrowException(String volumeUuid, String snapshotUuid);

    VolumeSnapshot findByGroupOrThrowException(String volumeUuid, String groupSnapshotUuid);
}
