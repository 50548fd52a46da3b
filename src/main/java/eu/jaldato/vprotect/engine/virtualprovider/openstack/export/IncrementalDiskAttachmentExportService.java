/*
 * Runs an incremental backup of an OpenStack instance's disks against a snapshot taken for this
 * backup. export creates the current snapshot and hands it, with the previous snapshot, to a
 * DiskExporter. On success it stores the new snapshot on the backup; on any exception it removes
 * the snapshot and rethrows. The production DiskExporter fetches the instance's disks and builds
 * an incremental exporter bound to the current snapshot. It then exports each disk with the
 * previous snapshot, in parallel or in order as a toggle chooses, and sends excluded disks to the
 * attachment exporter's excluded-disk path.
 */
package eu.jaldato.vprotect.engine.virtualprovider.openstack.export;

import eu.jaldato.vprotect.engine.api.domain.Backup;
import eu.jaldato.vprotect.engine.api.domain.BackupFile;
import eu.jaldato.vprotect.engine.api.domain.ProtectedEntitySnapshot;
import eu.jaldato.vprotect.engine.api.domain.Task;
import eu.jaldato.vprotect.engine.api.domain.protectedentities.VirtualMachine;
import eu.jaldato.vprotect.engine.httpapi.progressmonitor.ProgressMonitor;
import eu.jaldato.vprotect.engine.task.exception.InsufficientSpaceException;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.factory.OpenStackApiFactory;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.legacy.OpenStackVolumeApi;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.model.OpenstackVirtualMachineDisk;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.domain.Disk;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.domain.InstanceBackup;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.domain.InstanceId;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.volume.AttachedVolumeExporter;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.volume.OpenStackExporter;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.volume.OpenstackParallelExportExecutor;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.volume.SnapshotBackedIncrementalVolumeExporter;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.strategy.OpenstackSnapshotOperations;
import eu.jaldato.vprotect.featuretoggle.client.usecase.ToggleClient;

import featuretoggle.FeatureToggleDefinitions;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class IncrementalDiskAttachmentExportService {

    private final OpenstackSnapshotOperations snapshotOperations;
    /**
     * Does the per-disk work between snapshot creation and cleanup. It is the production
     * implementation unless the package-private constructor supplies another.
     */
    private final DiskExporter diskExporter;

    public IncrementalDiskAttachmentExportService(OpenStackApiFactory apiFactory,
                                                  OpenstackSnapshotOperations snapshotOperations,
                                                  Task task,
                                                  AttachedVolumeExporter diskAttachmentExporter,
                                                  ToggleClient toggleClient) {
        // The public constructor wires in the production exporter; the constructor below accepts
        // any DiskExporter implementation.
        this(snapshotOperations, new ProductionDiskExporter(apiFactory, task, diskAttachmentExporter, toggleClient));
    }

    IncrementalDiskAttachmentExportService(OpenstackSnapshotOperations snapshotOperations, DiskExporter diskExporter) {
        this.snapshotOperations = snapshotOperations;
        this.diskExporter = diskExporter;
    }

    public List<BackupFile> export(VirtualMachine vm, Backup backup, ProtectedEntitySnapshot previousSnapshot, InstanceBackup instance) throws InsufficientSpaceException, IOException {

        // Snapshot creation sits outside the try block. If it fails, nothing exists to remove, and
        // its exception propagates directly.
        var currentSnapshot = snapshotOperations.create(vm, backup);
        try {
            List<BackupFile> backupFiles = diskExporter.export(vm, previousSnapshot, currentSnapshot, instance);
            // Kept on the backup like a snapshot the caller takes: the next increment's parent
            // snapshot, and the handle to remove it.
            backup.setSnapshot(currentSnapshot);
            return backupFiles;
        } catch (Exception exception) {
            snapshotOperations.remove(currentSnapshot, backup);
            throw exception;
        }
    }

    /**
     * Takes both snapshots and returns the backup files for all disks; export calls it exactly
     * once per run.
     */
    interface DiskExporter {
        List<BackupFile> export(VirtualMachine vm,
                                ProtectedEntitySnapshot previousSnapshot,
                                ProtectedEntitySnapshot currentSnapshot,
                                InstanceBackup instance);
    }

    /**
     * Wires the real OpenStack pieces together: one factory feeds the volume API, the incremental
     * exporter and the parallel executor. No microversion rescope happens on this path.
     */
    private static class ProductionDiskExporter implements DiskExporter {
        private final OpenStackVolumeApi volumeApi;
        private final OpenStackApiFactory apiFactory;
        private final Task task;
        private final AttachedVolumeExporter diskAttachmentExporter;
        private final ToggleClient toggleClient;

        private ProductionDiskExporter(OpenStackApiFactory apiFactory,
                                       Task task,
                                       AttachedVolumeExporter diskAttachmentExporter,
                                       ToggleClient toggleClient) {
            this.apiFactory = apiFactory;
            this.task = task;
            this.diskAttachmentExporter = diskAttachmentExporter;
            this.toggleClient = toggleClient;
            // Created once from the same factory the incremental exporter uses, so disk listing
            // and export share one client.
            this.volumeApi = apiFactory.createVolumeApi();
        }

        @Override
        public List<BackupFile> export(VirtualMachine vm,
                                       ProtectedEntitySnapshot previousSnapshot,
                                       ProtectedEntitySnapshot currentSnapshot,
                                       InstanceBackup instance) {
            // The exporter is bound at build time to the current snapshot and the task's snapshot
            // strategy. The previous snapshot is passed per disk at export time instead.
            OpenStackExporter volumeIncExporter = SnapshotBackedIncrementalVolumeExporter.create(
                    apiFactory,
                    currentSnapshot,
                    task.getSnapshotStrategy(),
                    diskAttachmentExporter,
                    instance
            );

            InstanceId instanceId = instance.instanceId();
            List<OpenstackVirtualMachineDisk> vmDisks = volumeApi.fetchVmDisks(instanceId.uuid(), instanceId.guid());

            return exportVolumes(vm, previousSnapshot, vmDisks, volumeIncExporter, instance);
        }

        @NotNull
        private List<BackupFile> exportVolumes(VirtualMachine vm,
                                               ProtectedEntitySnapshot previousSnapshot,
                                               List<OpenstackVirtualMachineDisk> vmDisks,
                                               OpenStackExporter volumeIncExporter,
                                               InstanceBackup instance) {
            // The progress total is the sum of all fetched disks' sizes, excluded ones included;
            // every disk export reports to this single monitor.
            ProgressMonitor progressMonitor = new ProgressMonitor(vmDisks.stream().mapToLong(OpenstackVirtualMachineDisk::getSize).sum(), task);
            // The new-volume-attacher toggle selects the parallel path; otherwise disks are
            // exported in fetch order.
            if (toggleClient.isEnabled(FeatureToggleDefinitions.OPENSTACK_NEW_VOLUME_ATTACHER)) {
                return exportVolumesParallel(vm, previousSnapshot, vmDisks, volumeIncExporter, progressMonitor, instance);
            }
            return exportVolumesSequentially(vm, previousSnapshot, vmDisks, volumeIncExporter, progressMonitor, instance);
        }

        private List<BackupFile> exportVolumesSequentially(VirtualMachine vm,
                                                           ProtectedEntitySnapshot previousSnapshot,
                                                           List<OpenstackVirtualMachineDisk> vmDisks,
                                                           OpenStackExporter volumeIncExporter,
                                                           ProgressMonitor progressMonitor,
                                                           InstanceBackup instance) {
            return vmDisks.stream()
                    .flatMap(vmDisk -> {
                        // A fetched disk with no matching Disk in the instance backup makes
                        // orElseThrow raise NoSuchElementException. That aborts the export, which
                        // in turn removes the current snapshot.
                        Disk disk = instance.disk(vmDisk.getUuid()).orElseThrow();
                        if (disk.excludedFromBackup()) {
                            return diskAttachmentExporter.exportExcludedDisk(disk, instance).stream();
                        }
                        // Included disks are exported with the previous snapshot as an argument,
                        // and each result list is flattened in disk order.
                        return volumeIncExporter.export(vmDisk, vm, previousSnapshot, progressMonitor, task).stream();
                    })
                    .toList();
        }

        private List<BackupFile> exportVolumesParallel(VirtualMachine vm,
                                                       ProtectedEntitySnapshot previousSnapshot,
                                                       List<OpenstackVirtualMachineDisk> vmDisks,
                                                       OpenStackExporter volumeIncExporter,
                                                       ProgressMonitor progressMonitor,
                                                       InstanceBackup instance) {
            // Applies the same per-disk rule as the sequential path. The executor gets the
            // production factory and returns one list per disk, and these are flattened into a
            // single list.
            return OpenstackParallelExportExecutor.map(vmDisks, apiFactory, vmDisk -> {
                Disk disk = instance.disk(vmDisk.getUuid()).orElseThrow();
                if (disk.excludedFromBackup()) {
                    return diskAttachmentExporter.exportExcludedDisk(disk, instance);
                }
                return volumeIncExporter.export(vmDisk, vm, previousSnapshot, progressMonitor, task);
            }).stream().flatMap(Collection::stream).toList();
        }
    }
}
