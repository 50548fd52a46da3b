/*
 * Adapts Ceph-backed volumes to the shared snapshot-diff export. The two public entry points hand
 * straight to the superclass's transferFull and transferIncremental, and the overridden hooks
 * below supply changed extents, block size, staging file and disk lookup to that shared code.
 * Changed extents come from the Ceph operations for two snapshot ids and are converted one to one
 * into the superclass's Extent type. The block size is fixed at construction and only returned, so
 * one value holds for the whole life of an instance.
 */
package eu.jaldato.vprotect.engine.virtualprovider.openstack.export.volume.ceph;

import eu.jaldato.vprotect.engine.api.domain.BackupFile;
import eu.jaldato.vprotect.engine.api.domain.ProtectedEntitySnapshot;
import eu.jaldato.vprotect.engine.api.domain.Task;
import eu.jaldato.vprotect.engine.api.domain.protectedentities.VirtualMachine;
import eu.jaldato.vprotect.engine.api.enums.UnderlyingStorageType;
import eu.jaldato.vprotect.engine.datatransfer.destination.EngineTransferApi;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.ceph.OpenStackCephOperations;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.OpenstackStorageProviderRepository;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.OpenstackVirtualMachineDiskRepository;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.OpenstackVirtualMachineRepository;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.model.OpenstackVirtualMachineDisk;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.snapshot.OpenStackSnapshotManager;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.domain.StagingPath;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.volume.SnapshotDiffDiskExportStrategy;
import eu.jaldato.vprotect.featuretoggle.client.usecase.ToggleClient;

import java.nio.file.Path;
import java.util.List;

/**
 * Exports volumes that live on Ceph; increments are the changed extents between two Ceph snapshots.
 * The storage provider repository and toggle client are taken for the factory's sake; the export
 * does not need them.
 */
public class CephDiskExportStrategy extends SnapshotDiffDiskExportStrategy {
    /**
     * The only source of changed extents; changedExtents is the one hook that calls it.
     */
    private final OpenStackCephOperations cephOperations;
    /**
     * Gives the staging directory of a VM, looked up by its guid, for stagingFile.
     */
    private final OpenstackVirtualMachineRepository virtualMachineRepository;
    /**
     * Finds a disk by its uuid together with the owning VM's guid, for vmDisk.
     */
    private final OpenstackVirtualMachineDiskRepository virtualMachineDiskRepository;
    /**
     * Returned unchanged by blockSize(); nothing here checks it, so zero or a negative value
     * reaches the shared export as given.
     */
    private final int blockSize;

    public CephDiskExportStrategy(OpenStackSnapshotManager snapshotManager,
                                  Task task,
                                  OpenStackCephOperations cephOperations,
                                  OpenstackVirtualMachineRepository virtualMachineRepository,
                                  OpenstackVirtualMachineDiskRepository virtualMachineDiskRepository,
                                  OpenstackStorageProviderRepository storageProvider,
                                  ToggleClient toggleClient,
                                  int blockSize) {
        // Hands the snapshot manager and task to the shared export code.
        super(snapshotManager, task);
        this.cephOperations = cephOperations;
        this.virtualMachineRepository = virtualMachineRepository;
        this.virtualMachineDiskRepository = virtualMachineDiskRepository;
        this.blockSize = blockSize;
    }

    @Override
    public UnderlyingStorageType underlyingStorageType() {
        return UnderlyingStorageType.CEPH;
    }

    /**
     * Forwards to the shared full transfer with netBackupV2 passed through as given, whereas the
     * Pure strategy always passes false.
     */
    public List<BackupFile> exportFullWithTransferApi(StagingPath stagingPath, OpenstackVirtualMachineDisk disk, String targetPath,
                                                      EngineTransferApi transferApi, boolean netBackupV2) {
        return transferFull(stagingPath, disk, targetPath, transferApi, netBackupV2);
    }

    public List<BackupFile> exportIncWithTransferApi(StagingPath stagingPath, VirtualMachine vm, OpenstackVirtualMachineDisk disk,
                                                     String targetPath, EngineTransferApi transferApi, Task task,
                                                     ProtectedEntitySnapshot previousSnapshot, ProtectedEntitySnapshot currentSnapshot) {
        // Forwards to the shared incremental transfer, which works from the previous and current
        // snapshot of the disk.
        return transferIncremental(stagingPath, disk, targetPath, transferApi, task, previousSnapshot, currentSnapshot);
    }

    @Override
    protected List<Extent> changedExtents(String volumeUuid, String fromSnapshotId, String toSnapshotId) {
        // Keeps each Ceph extent's offset and length in the order Ceph returned them, so an extent
        // at offset 4096 of length 8192 becomes Extent(4096, 8192); an empty result stays empty,
        // and toList makes the list unmodifiable.
        return cephOperations.changedExtents(volumeUuid, fromSnapshotId, toSnapshotId).stream()
                .map(extent -> new Extent(extent.offset(), extent.length()))
                .toList();
    }

    @Override
    protected int blockSize() {
        return blockSize;
    }

    @Override
    protected Path stagingFile(VirtualMachine vm, String fileName) {
        // Joins the VM's staging directory, looked up by guid, with the file name through Path.of,
        // which uses the default file system, while the Pure strategy builds its paths on an
        // injected FileSystem.
        return Path.of(virtualMachineRepository.stagingDirectory(vm.getGuid()), fileName);
    }

    @Override
    protected OpenstackVirtualMachineDisk vmDisk(VirtualMachine vm, String diskUuid) {
        // Argument order is the disk uuid first, then the VM guid.
        return virtualMachineDiskRepository.getByUuidAndVmGuid(diskUuid, vm.getGuid());
    }
}
