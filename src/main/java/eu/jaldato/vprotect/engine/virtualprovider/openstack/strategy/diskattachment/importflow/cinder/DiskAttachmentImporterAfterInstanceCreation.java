package eu.jaldato.vprotect.engine.virtualprovider.openstack.strategy.diskattachment.importflow.cinder;

import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.restore.instance.legacy.CinderVolumeImporterAfterInstanceCreation;

/**
 * In disk-attachment mode the volumes hold their data before the instance is created, so nothing
 * is left to do afterwards.
 */
public class DiskAttachmentImporterAfterInstanceCreation implements CinderVolumeImporterAfterInstanceCreation {
}
