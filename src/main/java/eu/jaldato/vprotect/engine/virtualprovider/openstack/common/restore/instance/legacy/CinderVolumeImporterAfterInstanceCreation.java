package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.restore.instance.legacy;

/**
 * Restores volumes after the instance has been created.
 */
public interface CinderVolumeImporterAfterInstanceCreation {
}
