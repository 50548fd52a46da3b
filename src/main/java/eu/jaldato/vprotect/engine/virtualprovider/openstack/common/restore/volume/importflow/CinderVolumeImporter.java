package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.restore.volume.importflow;

/**
 * Restores a backup's disks into new Cinder volumes.
 */
public interface CinderVolumeImporter {
}
