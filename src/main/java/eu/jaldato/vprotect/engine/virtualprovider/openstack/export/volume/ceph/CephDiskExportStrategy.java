package eu.jaldato.vprotect.engine.virtualprovider.openstack.export.volume.ceph;

import eu.jaldato.vprotect.engine.api.domain.Backup;
import eu.jaldato.vprotect.engine.api.domain.BackupFile;
import eu.jaldato.vprotect.engine.api.domain.ProtectedEntitySnapshot;
import eu.jaldato.vprotect.engine.api.domain.Task;
import eu.jaldato.vprotect.engine.api.domain.protectedentities.VirtualMachine;
import eu.jaldato.vprotect.engine.api.enums.UnderlyingStorageType;
import eu.jaldato.vprotect.engine.datatransfer.destination.EngineTransferApi;
import eu.jaldato.vprotect.engine.httpapi.progressmonitor.ProgressMonitor;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.ceph.OpenStackCephOperations;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.OpenstackStorageProviderRepository;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.OpenstackVirtualMachineDiskRepository;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.OpenstackVirtualMachineRepository;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.model.OpenstackVirtualMachineDisk;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.snapshot.OpenStackSnapshotManager;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.domain.StagingPath;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.volume.OpenstackStorageProviderDiskExportStrategy;
import eu.jaldato.vprotect.featuretoggle.client.usecase.ToggleClient;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Exports volumes that live on Ceph; increments are the changed extents between two Ceph snapshots.
 */
public class CephDiskExportStrategy implements OpenstackStorageProviderDiskExportStrategy {
    private final OpenStackSnapshotManager snapshotManager;
    private final Task task;
    private final OpenStackCephOperations cephOperations;
    private final OpenstackVirtualMachineRepository virtualMachineRepository;
    private final OpenstackVirtualMachineDiskRepository virtualMachineDiskRepository;
    private final OpenstackStorageProviderRepository storageProvider;
    private final ToggleClient toggleClient;
    private final int blockSize;

    public CephDiskExportStrategy(OpenStackSnapshotManager snapshotManager,
                                  Task task,
                                  OpenStackCephOperations cephOperations,
                                  OpenstackVirtualMachineRepository virtualMachineRepository,
                                  OpenstackVirtualMachineDiskRepository virtualMachineDiskRepository,
                                  OpenstackStorageProviderRepository storageProvider,
                                  ToggleClient toggleClient,
                                  int blockSize) {
        this.snapshotManager = snapshotManager;
        this.task = task;
        this.cephOperations = cephOperations;
        this.virtualMachineRepository = virtualMachineRepository;
        this.virtualMachineDiskRepository = virtualMachineDiskRepository;
        this.storageProvider = storageProvider;
        this.toggleClient = toggleClient;
        this.blockSize = blockSize;
    }

    @Override
    public UnderlyingStorageType underlyingStorageType() {
        return UnderlyingStorageType.CEPH;
    }

    public List<BackupFile> exportFullWithTransferApi(StagingPath stagingPath, OpenstackVirtualMachineDisk disk, String targetPath,
                                                      EngineTransferApi transferApi, boolean netBackupV2) {
        throw new UnsupportedOperationException("TODO");
    }

    public List<BackupFile> exportIncWithTransferApi(StagingPath stagingPath, VirtualMachine vm, OpenstackVirtualMachineDisk disk,
                                                     String targetPath, EngineTransferApi transferApi, Task task,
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
