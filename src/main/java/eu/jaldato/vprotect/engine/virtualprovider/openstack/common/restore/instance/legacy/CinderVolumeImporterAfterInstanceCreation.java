package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.restore.instance.legacy;

import eu.jaldato.vprotect.engine.task.domain.RestoredBackupFile;

import java.util.List;

/**
 * Restores volumes after the instance has been created.
 */
public interface CinderVolumeImporterAfterInstanceCreation {
    /**
     * volumeIds are the volumes imported for diskFiles, in the same order.
     */
    void afterInstanceCreation(String instanceId, List<RestoredBackupFile> diskFiles, List<String> volumeIds);
}
