/*
 * Fits volumes on a Pure array into the shared snapshot-diff export: the two public methods hand
 * off to the superclass's transferFull and transferIncremental, and the overridden hooks feed that
 * shared code. Changed regions come from the Pure API for two snapshot ids, are requested at the
 * block size this class fixes, and are mapped one to one into Extent. Staging paths are delegated
 * to the Pure export operations so they land on the injected file system, and disks are looked up
 * by uuid and VM guid.
 */
package eu.jaldato.vprotect.engine.virtualprovider.openstack.export.volume.pure;

import eu.jaldato.vprotect.engine.api.domain.BackupFile;
import eu.jaldato.vprotect.engine.api.domain.ProtectedEntitySnapshot;
import eu.jaldato.vprotect.engine.api.domain.Task;
import eu.jaldato.vprotect.engine.api.domain.protectedentities.VirtualMachine;
import eu.jaldato.vprotect.engine.api.enums.UnderlyingStorageType;
import eu.jaldato.vprotect.engine.datamanager.cbt.SingleThreadDiskAttachmentCbtExportStrategy;
import eu.jaldato.vprotect.engine.datatransfer.destination.EngineTransferApi;
import eu.jaldato.vprotect.engine.shared.registry.FileSystem;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.pure.OpenStackPureApiProvider;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.OpenstackStorageProviderRepository;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.OpenstackVirtualMachineDiskRepository;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.model.OpenstackVirtualMachineDisk;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.snapshot.OpenStackSnapshotManager;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.domain.StagingPath;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.volume.SnapshotDiffDiskExportStrategy;

import java.nio.file.Path;
import java.util.List;

/**
 * Exports volumes that live on a Pure array; increments come from the array's volume diff.
 */
public class PureDiskExportStrategy extends SnapshotDiffDiskExportStrategy {
    /**
     * Used by vmDisk alone, to find a disk by its uuid and the VM guid.
     */
    private final OpenstackVirtualMachineDiskRepository virtualMachineDiskRepository;
    /**
     * Asked by changedExtents for the segments that differ between two snapshots.
     */
    private final OpenStackPureApiProvider pureApiProvider;
    /**
     * Builds staging paths on the injected file system for stagingFile.
     */
    private final OpenStackPureExportOperations exportOperations;

    public PureDiskExportStrategy(OpenStackSnapshotManager snapshotManager,
                                  Task task,
                                  OpenstackVirtualMachineDiskRepository virtualMachineDiskRepository,
                                  OpenstackStorageProviderRepository storageProvider,
                                  FileSystem fileSystem,
                                  OpenStackPureApiProvider pureApiProvider,
                                  OpenStackPureExportOperations exportOperations) {
        // Hands the snapshot manager and task to the shared export code.
        super(snapshotManager, task);
        this.virtualMachineDiskRepository = virtualMachineDiskRepository;
        this.pureApiProvider = pureApiProvider;
        this.exportOperations = exportOperations;
    }

    @Override
    public UnderlyingStorageType underlyingStorageType() {
        return UnderlyingStorageType.PURE;
    }

    /**
     * Like every full export, reads the attached device (a volume made from currentSnapshot).
     */
    public List<BackupFile> exportFullWithTransferApi(StagingPath stagingPath, OpenstackVirtualMachineDisk disk, String targetPath,
                                                      EngineTransferApi transferApi, Task task, ProtectedEntitySnapshot currentSnapshot) {
        // netBackupV2 is always false here, while the Ceph strategy passes its caller's value
        // through.
        return transferFull(stagingPath, disk, targetPath, transferApi, false);
    }

    public List<BackupFile> exportIncWithTransferApi(StagingPath stagingPath, OpenstackVirtualMachineDisk disk, String targetPath,
                                                     EngineTransferApi transferApi, Task task,
                                                     ProtectedEntitySnapshot previousSnapshot, ProtectedEntitySnapshot currentSnapshot) {
        // Forwards to the shared incremental transfer with the disk, the task and both snapshots.
        return transferIncremental(stagingPath, disk, targetPath, transferApi, task, previousSnapshot, currentSnapshot);
    }

    @Override
    protected List<Extent> changedExtents(String volumeUuid, String fromSnapshotId, String toSnapshotId) {
        // Passes blockSize() so the Pure API is asked for segments at the block size this strategy
        // reports, then keeps each segment's offset and length as an Extent in the order received;
        // an empty answer gives an empty, unmodifiable list.
        return pureApiProvider.changedSegments(volumeUuid, fromSnapshotId, toSnapshotId, blockSize()).stream()
                .map(segment -> new Extent(segment.offset(), segment.length()))
                .toList();
    }

    @Override
    protected int blockSize() {
        // The same constant CephBlockSizeProvider returns, so Pure increments and Ceph increments
        // built with that provider use one block size.
        return SingleThreadDiskAttachmentCbtExportStrategy.CBT_BLOCK_SIZE;
    }

    @Override
    protected Path stagingFile(VirtualMachine vm, String fileName) {
        // Delegates so the path is built on the injected FileSystem and not the default one.
        return exportOperations.stagingFile(vm, fileName);
    }

    @Override
    protected OpenstackVirtualMachineDisk vmDisk(VirtualMachine vm, String diskUuid) {
        // Same lookup as the Ceph strategy: disk uuid first, then VM guid.
        return virtualMachineDiskRepository.getByUuidAndVmGuid(diskUuid, vm.getGuid());
    }
}
