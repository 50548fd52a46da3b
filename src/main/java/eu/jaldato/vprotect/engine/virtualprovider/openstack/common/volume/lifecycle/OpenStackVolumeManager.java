package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.volume.lifecycle;

import org.openstack4j.model.storage.block.Volume;
import org.openstack4j.model.storage.block.VolumeTransfer;

/**
 * Creates and removes Cinder volumes.
 */
public interface OpenStackVolumeManager {
    VolumeFromSnapshotManager createVolumeFromSnapshotManager();

    void detachAndRemove(String volumeUuid);

    /**
     * The volume as this client's project sees it; null when the project has no such volume.
     */
    Volume get(String volumeUuid);

    /**
     * Offers a volume of this client's project for transfer to another project.
     */
    VolumeTransfer createTransfer(String volumeUuid);

    /**
     * Accepts a transfer into this client's project.
     */
    void acceptTransfer(String transferId, String authKey);

    /**
     * Creates an empty volume in this client's project, large enough for sizeInBytes.
     */
    Volume create(String name, long sizeInBytes);
}
