package eu.jaldato.vprotect.engine.datamanager.cbt;

import eu.jaldato.vprotect.engine.datamanager.DiskAttachmentExportStrategy;
import eu.jaldato.vprotect.engine.api.domain.Backup;
import eu.jaldato.vprotect.engine.api.domain.BackupFile;
import eu.jaldato.vprotect.engine.api.domain.ProtectedEntitySnapshot;
import eu.jaldato.vprotect.engine.api.domain.Task;
import eu.jaldato.vprotect.engine.api.domain.protectedentities.VirtualMachine;
import eu.jaldato.vprotect.engine.httpapi.progressmonitor.ProgressMonitor;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Changed-block export of an attached volume; the variants differ only in how they reach the block
 * databases.
 */
public abstract class DiskAttachmentCBTExportStrategy implements DiskAttachmentExportStrategy {
    protected final Task task;

    protected DiskAttachmentCBTExportStrategy(Task task) {
        this.task = task;
    }

    protected abstract CbtDatabaseConnector connector();

    public void prepareCbtDatabaseFile(String diskGuid, String path) throws IOException {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public List<BackupFile> exportDiskFull(VirtualMachine vm, String diskUuid, String targetPath, ProgressMonitor progressMonitor,
                                           ProtectedEntitySnapshot previousSnapshot, ProtectedEntitySnapshot currentSnapshot, Task task) {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public List<BackupFile> exportDiskIncremental(VirtualMachine vm, String diskUuid, String targetPath, ProgressMonitor progressMonitor,
                                                  ProtectedEntitySnapshot previousSnapshot, ProtectedEntitySnapshot currentSnapshot) {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public void restoreRequiredFiles(Backup parentBackup, Backup currentBackup, VirtualMachine protectedEntity) {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public boolean isReadyForIncremental(Task task, Backup parentBackup) {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public void mergeFiles(BackupFile bff, BackupFile bfi, Map<String, String> restoredFiles) throws IOException {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public boolean isIncrementalExportSupported() {
        return true;
    }

    @Override
    public boolean isMergeRequired(List<Backup> backups) {
        return true;
    }

    @Override
    public boolean isBackupCopySupported() {
        return true;
    }
}
