/*
 * Exports one OpenStack disk as a full backup by reading a copy of it instead of the live volume.
 * The disk's volume snapshot is found with the disk UUID and the current backup snapshot's UUID, a
 * new volume is created from that snapshot, and the attached-volume exporter reads that volume to
 * produce the backup files. The snapshot strategy on the task decides whether the snapshot is
 * looked up per disk or by group.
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

public class SnapshotBackedFullVolumeExporter implements OpenStackExporter {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Receives the request built in export and produces the backup files; this class only finds
     * the snapshot and prepares the volume to read.
     */
    private final AttachedVolumeExporter diskAttachmentExporter;
    private final OpenStackSnapshotManager snapshotManager;
    private final OpenStackVolumeManager volumeManager;
    private final InstanceBackup instance;

    /**
     * Both managers come from the factory once per exporter and are reused for every disk passed
     * to export.
     */
    SnapshotBackedFullVolumeExporter(OpenStackApiFactory apiFactory, AttachedVolumeExporter diskAttachmentExporter, InstanceBackup instance) {
        this.diskAttachmentExporter = diskAttachmentExporter;
        this.instance = instance;
        this.snapshotManager = apiFactory.createSnapshotManager();
        this.volumeManager = apiFactory.createVolumeManager();
    }

    @Override
    public List<BackupFile> export(OpenstackVirtualMachineDisk vmDisk, VirtualMachine vm, ProtectedEntitySnapshot currentSnapshot, ProgressMonitor progressMonitor, final Task task) {
        // Checked before any OpenStack call, so a cancelled or failed task creates no volume for
        // this disk.
        TaskUtil.checkIfTaskCancelledOrFailed(task);

        LOGGER.info("Start export of volume {} [{}]", vmDisk.getName(), vmDisk.getUuid());

        // Looked up before the try block, so a failed lookup leaves no volume-from-snapshot
        // manager open.
        VolumeSnapshot snapshotOfVolume = findSnap(vmDisk, currentSnapshot, task);
        // The manager is closed when the block exits, after the attached export has returned or
        // thrown, so it stays open for the whole read.
        try (VolumeFromSnapshotManager volumeFromSnapshotManager = volumeManager.createVolumeFromSnapshotManager()) {
            Volume volumeFromSnapshot = volumeFromSnapshotManager.create(snapshotOfVolume);
            // The request points at the new volume's id, not the disk's own volume, and carries
            // only the current snapshot because a full export has no baseline.
            AttachedVolumeExportRequest request = AttachedVolumeExportRequest.full(instance, vm, task, vmDisk, volumeFromSnapshot.getId(), progressMonitor, currentSnapshot);
            return diskAttachmentExporter.export(request);
        }

    }

    /**
     * Only SNAPSHOT_PER_DISK uses the per-disk lookup; every other strategy on the task falls
     * through to the group lookup.
     */
    private VolumeSnapshot findSnap(OpenstackVirtualMachineDisk vmDisk, ProtectedEntitySnapshot currentSnapshot, Task task) {
        if (task.getSnapshotStrategy().equals(OpenstackSnapshotStrategy.SNAPSHOT_PER_DISK)) {
            return snapshotManager.findOrThrowException(vmDisk.getUuid(), currentSnapshot.getUuid());
        }
        return snapshotManager.findByGroupOrThrowException(vmDisk.getUuid(), currentSnapshot.getUuid());
    }

    /**
     * Static entry point that passes its arguments straight to the package-private constructor.
     */
    public static SnapshotBackedFullVolumeExporter create(OpenStackApiFactory apiFactory, AttachedVolumeExporter diskAttachmentExporter, InstanceBackup instance) {
        return new SnapshotBackedFullVolumeExporter(apiFactory, diskAttachmentExporter, instance);
    }

}
