package eu.jaldato.vprotect.engine.virtualprovider.openstack.strategy.diskattachment.importflow.cinder;

import eu.jaldato.vprotect.engine.task.domain.RestoredBackupFile;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.restore.instance.legacy.CinderVolumeImporterAfterInstanceCreation;

import java.util.List;

/**
 * In disk-attachment mode the volumes hold their data before the instance is created, so nothing
 * is left to do afterwards.
 */
public class DiskAttachmentImporterAfterInstanceCreation implements CinderVolumeImporterAfterInstanceCreation {
    @Override
    public void afterInstanceCreation(String instanceId, List<RestoredBackupFile> diskFiles, List<String> volumeIds) {
    }
}
