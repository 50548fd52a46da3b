package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.volume.lifecycle;

/**
 * Creates and removes Cinder volumes.
 */
public interface OpenStackVolumeManager {
    VolumeFromSnapshotManager createVolumeFromSnapshotManager();

    void detachAndRemove(String volumeUuid);
}
