package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.volume.lifecycle;

import org.openstack4j.model.storage.block.Volume;
import org.openstack4j.model.storage.block.VolumeSnapshot;

/**
 * Creates volumes from snapshots; closing removes every volume it created.
 */
public interface VolumeFromSnapshotManager extends AutoCloseable {
    Volume create(VolumeSnapshot snapshot);

    @Override
    void close();
}
