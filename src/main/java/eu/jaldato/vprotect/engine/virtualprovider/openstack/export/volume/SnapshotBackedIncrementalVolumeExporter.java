/*
 * Exports one OpenStack disk as an incremental backup against an earlier snapshot. The current
 * backup snapshot and the snapshot strategy are fixed when the exporter is built, while each
 * export call supplies the disk and the previous snapshot to compare against. For each disk the
 * current volume snapshot is found by per-disk or group lookup, a volume is created from it, and
 * the attached-volume exporter reads that volume with both snapshots in the request.
 */
package eu.jaldato.vprotect.engine.virtualprovider.openstack.export.volume;

import eu.jaldato.vprotect.engine.api.domain.BackupFile;
import eu.jaldato.vprotect.engine.api.domain.OpenstackSnapshotStrategy;
import eu.jaldato.vprotect.engine.api.domain.ProtectedEntitySnapshot;
import eu.jaldato.vprotect.engine.api.domain.Task;
import eu.jaldato.vprotect.engine.api.domain.protectedentities.VirtualMachine;
import eu.jaldato.vprotect.engine.httpapi.progressmonitor.ProgressMonitor;
import eu.jaldato.vprotect.engine.util.TaskUtil;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.factory.OpenStackApiFactory;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.model.OpenstackVirtualMachineDisk;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.snapshot.OpenStackSnapshotManager;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.volume.lifecycle.OpenStackVolumeManager;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.volume.lifecycle.VolumeFromSnapshotManager;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.domain.InstanceBackup;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.openstack4j.model.storage.block.Volume;
import org.openstack4j.model.storage.block.VolumeSnapshot;

public class SnapshotBackedIncrementalVolumeExporter implements OpenStackExporter {

    private static final Logger LOGGER = LogManager.getLogger();

    private final AttachedVolumeExporter diskAttachmentExporter;
    private final OpenStackSnapshotManager snapshotManager;
    private final OpenStackVolumeManager volumeManager;
    private final InstanceBackup instance;
    /**
     * The snapshot being backed up now, shared by every export call; the snapshot passed to export
     * is the older baseline instead.
     */
    private final ProtectedEntitySnapshot currentSnapshot;
    /**
     * Read from this field rather than from the task, unlike the full exporter.
     */
    private final OpenstackSnapshotStrategy snapshotStrategy;

    SnapshotBackedIncrementalVolumeExporter(OpenStackApiFactory apiFactory, ProtectedEntitySnapshot currentSnapshot,
                                            OpenstackSnapshotStrategy snapshotStrategy, AttachedVolumeExporter diskAttachmentExporter, InstanceBackup instance) {
        this.diskAttachmentExporter = diskAttachmentExporter;
        this.instance = instance;
        this.snapshotManager = apiFactory.createSnapshotManager();
        this.volumeManager = apiFactory.createVolumeManager();
        this.currentSnapshot = currentSnapshot;
        this.snapshotStrategy = snapshotStrategy;
    }

    @Override
    public List<BackupFile> export(OpenstackVirtualMachineDisk vmDisk, VirtualMachine vm, ProtectedEntitySnapshot previousSnapshot, ProgressMonitor progressMonitor, final Task task) {
        // Runs first, so a cancelled or failed task never reaches a snapshot lookup or volume
        // creation.
        TaskUtil.checkIfTaskCancelledOrFailed(task);

        LOGGER.info("Start export of volume {} [{}]", vmDisk.getName(), vmDisk.getUuid());

        VolumeSnapshot currentVolumeSnap;
        // Only GENERIC_VOLUME_GROUP uses the group lookup; any other value, null included, takes
        // the per-disk lookup, the reverse default of the full exporter.
        if (isGroupSnapshot(snapshotStrategy))
            currentVolumeSnap = snapshotManager.findByGroupOrThrowException(vmDisk.getUuid(), currentSnapshot.getUuid());
        else
            currentVolumeSnap = snapshotManager.findOrThrowException(vmDisk.getUuid(), currentSnapshot.getUuid());

        // The manager is closed on leaving the block, after the attached export returns or throws,
        // so it outlives the whole read of the new volume.
        try (VolumeFromSnapshotManager volumeFromSnapshotManager = volumeManager.createVolumeFromSnapshotManager()) {
            Volume volumeFromCurrentSnapshot = volumeFromSnapshotManager.create(currentVolumeSnap);
            // Both snapshots go into the request: previousSnapshot as the baseline and
            // currentSnapshot as the state whose volume is read.
            AttachedVolumeExportRequest request = AttachedVolumeExportRequest.incremental(instance, vm, task, vmDisk, volumeFromCurrentSnapshot.getId(), progressMonitor, previousSnapshot, currentSnapshot);
            return diskAttachmentExporter.export(request);
        }
    }

    /**
     * Compared by identity, which is exact for enum constants and yields false for null.
     */
    private boolean isGroupSnapshot(OpenstackSnapshotStrategy snapshotStrategy) {
        return snapshotStrategy == OpenstackSnapshotStrategy.GENERIC_VOLUME_GROUP;
    }

    /**
     * Static entry point returning the interface type; it forwards every argument to the
     * package-private constructor.
     */
    public static OpenStackExporter create(OpenStackApiFactory apiFactory, ProtectedEntitySnapshot currentSnapshot,
                                           OpenstackSnapshotStrategy snapshotStrategy, AttachedVolumeExporter diskAttachmentExporter, InstanceBackup instance) {
        return new SnapshotBackedIncrementalVolumeExporter(apiFactory, currentSnapshot, snapshotStrategy, diskAttachmentExporter, instance);
    }
}
