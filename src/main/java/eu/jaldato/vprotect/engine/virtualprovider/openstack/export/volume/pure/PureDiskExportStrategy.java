package eu.jaldato.vprotect.engine.virtualprovider.openstack.export.volume.pure;

import eu.jaldato.vprotect.engine.api.domain.Backup;
import eu.jaldato.vprotect.engine.api.domain.BackupFile;
import eu.jaldato.vprotect.engine.api.domain.ProtectedEntitySnapshot;
import eu.jaldato.vprotect.engine.api.domain.Task;
import eu.jaldato.vprotect.engine.api.domain.protectedentities.VirtualMachine;
import eu.jaldato.vprotect.engine.api.enums.UnderlyingStorageType;
import eu.jaldato.vprotect.engine.datatransfer.destination.EngineTransferApi;
import eu.jaldato.vprotect.engine.httpapi.progressmonitor.ProgressMonitor;
import eu.jaldato.vprotect.engine.shared.registry.FileSystem;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.pure.OpenStackPureApiProvider;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.OpenstackStorageProviderRepository;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.OpenstackVirtualMachineDiskRepository;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.model.OpenstackVirtualMachineDisk;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.snapshot.OpenStackSnapshotManager;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.domain.StagingPath;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.volume.OpenstackStorageProviderDiskExportStrategy;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Exports volumes that live on a Pure array; increments come from the array's volume diff.
 */
public class PureDiskExportStrategy implements OpenstackStorageProviderDiskExportStrategy {
    private final OpenStackSnapshotManager snapshotManager;
    private final Task task;
    private final OpenstackVirtualMachineDiskRepository virtualMachineDiskRepository;
    private final OpenstackStorageProviderRepository storageProvider;
    private final FileSystem fileSystem;
    private final OpenStackPureApiProvider pureApiProvider;
    private final OpenStackPureExportOperations exportOperations;

    public PureDiskExportStrategy(OpenStackSnapshotManager snapshotManager,
                                  Task task,
                                  OpenstackVirtualMachineDiskRepository virtualMachineDiskRepository,
                                  OpenstackStorageProviderRepository storageProvider,
                                  FileSystem fileSystem,
                                  OpenStackPureApiProvider pureApiProvider,
                                  OpenStackPureExportOperations exportOperations) {
        this.snapshotManager = snapshotManager;
        this.task = task;
        this.virtualMachineDiskRepository = virtualMachineDiskRepository;
        this.storageProvider = storageProvider;
        this.fileSystem = fileSystem;
        this.pureApiProvider = pureApiProvider;
        this.exportOperations = exportOperations;
    }

    @Override
    public UnderlyingStorageType underlyingStorageType() {
        return UnderlyingStorageType.PURE;
    }

    public List<BackupFile> exportFullWithTransferApi(StagingPath stagingPath, OpenstackVirtualMachineDisk disk, String targetPath,
                                                      EngineTransferApi transferApi, Task task, ProtectedEntitySnapshot currentSnapshot) {
        throw new UnsupportedOperationException("TODO");
    }

    public List<BackupFile> exportIncWithTransferApi(StagingPath stagingPath, OpenstackVirtualMachineDisk disk, String targetPath,
                                                     EngineTransferApi transferApi, Task task,
                                                     ProtectedEntitySnapshot previousSnapshot, ProtectedEntitySnapshot currentSnapshot) {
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
