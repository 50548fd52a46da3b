package eu.jaldato.vprotect.engine.util;

import eu.jaldato.vprotect.engine.api.domain.HypervisorManager;
import eu.jaldato.vprotect.engine.api.domain.Task;
import eu.jaldato.vprotect.engine.api.enums.VmExportImportMode;

public final class ExportImportUtils {
    private ExportImportUtils() {
    }

    /**
     * The mode the task's hypervisor manager is set to; null when the task has no manager.
     */
    public static VmExportImportMode getVmExportImportMode(Task task) {
        HypervisorManager manager = task.getHypervisorManager();
        return manager == null ? null : manager.getVmExportImportMode();
    }

    /**
     * The given mode where there is one, else the task's.
     */
    public static VmExportImportMode resolveVmExportImportMode(Task task, VmExportImportMode mode) {
        return mode != null ? mode : getVmExportImportMode(task);
    }
}
