package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.restore.volume.importflow;

import eu.jaldato.vprotect.engine.api.dto.NameAndGuid;
import eu.jaldato.vprotect.engine.task.domain.RestoredBackupFile;

import java.nio.file.Path;
import java.util.List;

/**
 * Restores a backup's disks into new Cinder volumes.
 */
public interface CinderVolumeImporter {
    /**
     * Creates one volume per restored disk file, in the files' order, and returns their ids.
     */
    List<String> importVolumes(List<RestoredBackupFile> diskFiles);

    /**
     * The backed-up disk's name, else the restored file's name.
     */
    static String volumeName(RestoredBackupFile diskFile) {
        NameAndGuid vmDisk = diskFile.getBackupFile().getVmDisk();
        return vmDisk != null && vmDisk.getName() != null ? vmDisk.getName() : Path.of(diskFile.getRestoredPath()).getFileName().toString();
    }
}
