/*
 * Carries everything needed to export one attached disk: the instance backup, VM, task, disk,
 * source volume id, progress monitor, both snapshots and the export mode. The two factory methods
 * fix the mode so callers cannot pair a mode with the wrong snapshot set. AttachedVolumeExporter
 * switches on the mode to choose its full or incremental path, and the strategy router reads the
 * other fields from there.
 */
package eu.jaldato.vprotect.engine.virtualprovider.openstack.export.volume;

import eu.jaldato.vprotect.engine.api.domain.ProtectedEntitySnapshot;
import eu.jaldato.vprotect.engine.api.domain.Task;
import eu.jaldato.vprotect.engine.api.domain.protectedentities.VirtualMachine;
import eu.jaldato.vprotect.engine.httpapi.progressmonitor.ProgressMonitor;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.model.OpenstackVirtualMachineDisk;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.domain.InstanceBackup;

/**
 * Work item for a single device attachment: one disk, exported in full or incremental mode.
 */
record AttachedVolumeExportRequest(
        InstanceBackup instance,
        VirtualMachine virtualMachine,
        Task task,
        OpenstackVirtualMachineDisk disk,
        String sourceVolumeUuid,
        ProgressMonitor progressMonitor,
        ProtectedEntitySnapshot previousSnapshot,
        ProtectedEntitySnapshot currentSnapshot,
        ExportMode mode
) {

    /**
     * Builds a FULL request whose previousSnapshot is always null, so nothing on the full path may
     * depend on a previous snapshot being present.
     */
    public static AttachedVolumeExportRequest full(
            InstanceBackup instance,
            VirtualMachine virtualMachine,
            Task task,
            OpenstackVirtualMachineDisk disk,
            String sourceVolumeUuid,
            ProgressMonitor progressMonitor,
            ProtectedEntitySnapshot currentSnapshot
    ) {
        return new AttachedVolumeExportRequest(
                instance, virtualMachine, task, disk, sourceVolumeUuid,
                progressMonitor, null, currentSnapshot, ExportMode.FULL);
    }

    /**
     * Builds an INCREMENTAL request that passes the previous snapshot through to the strategies.
     * FULL requests never carry one.
     */
    public static AttachedVolumeExportRequest incremental(
            InstanceBackup instance,
            VirtualMachine virtualMachine,
            Task task,
            OpenstackVirtualMachineDisk disk,
            String sourceVolumeUuid,
            ProgressMonitor progressMonitor,
            ProtectedEntitySnapshot previousSnapshot,
            ProtectedEntitySnapshot currentSnapshot
    ) {
        return new AttachedVolumeExportRequest(
                instance, virtualMachine, task, disk, sourceVolumeUuid,
                progressMonitor, previousSnapshot, currentSnapshot, ExportMode.INCREMENTAL);
    }
}
