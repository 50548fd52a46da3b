package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.restore.volume.importflow;

import eu.jaldato.vprotect.engine.api.dto.NameAndGuid;
import eu.jaldato.vprotect.engine.task.domain.RestoredBackupFile;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.volume.lifecycle.OpenStackVolumeManager;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

/**
 * Restores a backup's disks into new Cinder volumes.
 */
public interface CinderVolumeImporter {
    /**
     * Creates one volume per restored disk file, in the files' order, and returns their ids.
     */
    List<String> importVolumes(List<RestoredBackupFile> diskFiles);

    /**
     * Imports each file in turn; importVolume adds each volume to the list as soon as it creates it.
     * When one file fails, the volumes created so far are removed and the error goes on.
     */
    static List<String> importEach(List<RestoredBackupFile> diskFiles, OpenStackVolumeManager volumeManager,
                                   BiConsumer<RestoredBackupFile, List<String>> importVolume) {
        List<String> created = new ArrayList<>();
        try {
            diskFiles.forEach(file -> importVolume.accept(file, created));
            return created;
        } catch (Exception exception) {
            created.forEach(volumeManager::detachAndRemove);
            throw exception;
        }
    }

    /**
     * The backed-up disk's name, else the restored file's name.
     */
    static String volumeName(RestoredBackupFile diskFile) {
        NameAndGuid vmDisk = diskFile.getBackupFile().getVmDisk();
        return vmDisk != null && vmDisk.getName() != null ? vmDisk.getName() : Path.of(diskFile.getRestoredPath()).getFileName().toString();
    }
}
