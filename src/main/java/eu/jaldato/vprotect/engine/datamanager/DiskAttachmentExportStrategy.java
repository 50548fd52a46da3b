package eu.jaldato.vprotect.engine.datamanager;

import eu.jaldato.vprotect.engine.api.domain.Backup;
import eu.jaldato.vprotect.engine.api.domain.BackupFile;
import eu.jaldato.vprotect.engine.api.domain.ProtectedEntitySnapshot;
import eu.jaldato.vprotect.engine.api.domain.Task;
import eu.jaldato.vprotect.engine.api.domain.protectedentities.VirtualMachine;
import eu.jaldato.vprotect.engine.api.enums.BackupType;
import eu.jaldato.vprotect.engine.httpapi.progressmonitor.ProgressMonitor;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Reads a volume attached to the proxy VM and writes its backup files.
 */
public interface DiskAttachmentExportStrategy {
    List<BackupFile> exportDiskFull(VirtualMachine vm, String diskUuid, String targetPath, ProgressMonitor progressMonitor,
                                    ProtectedEntitySnapshot previousSnapshot, ProtectedEntitySnapshot currentSnapshot, Task task);

    List<BackupFile> exportDiskIncremental(VirtualMachine vm, String diskUuid, String targetPath, ProgressMonitor progressMonitor,
                                           ProtectedEntitySnapshot previousSnapshot, ProtectedEntitySnapshot currentSnapshot);

    void restoreRequiredFiles(Backup parentBackup, Backup currentBackup, VirtualMachine protectedEntity);

    boolean isReadyForIncremental(Task task, Backup parentBackup);

    void mergeFiles(BackupFile fullBackupFile, BackupFile incrementalBackupFile, Map<String, String> restoredFiles) throws IOException;

    /**
     * Every strategy writes increments in the same block format, so these answers are shared.
     */
    default boolean isIncrementalExportSupported() {
        return true;
    }

    /**
     * An increment holds only the changed blocks, so a chain with one needs merging.
     */
    default boolean isMergeRequired(List<Backup> backups) {
        return backups.stream().anyMatch(backup -> backup.getType() == BackupType.INCREMENTAL);
    }

    default boolean isBackupCopySupported() {
        return true;
    }
}
