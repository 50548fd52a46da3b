package eu.jaldato.vprotect.engine.datamanager.cbt;

import eu.jaldato.vprotect.engine.api.domain.BackupFile;
import eu.jaldato.vprotect.engine.api.domain.protectedentities.VirtualMachine;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Reaches the block databases kept with earlier backups.
 */
public interface CbtDatabaseConnector {
    /**
     * The directory the VM's backup files are staged in.
     */
    Path stagingDirectory(VirtualMachine vm);

    /**
     * Copies the block database of the disk's latest backup to target.
     */
    void copyLatestDatabase(String diskGuid, Path target) throws IOException;

    /**
     * Copies a file of an earlier backup from where backups are kept to target.
     */
    void restoreBackupFile(BackupFile backupFile, Path target) throws IOException;
}
