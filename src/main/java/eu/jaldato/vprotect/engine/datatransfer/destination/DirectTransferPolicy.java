/*
 * Decides per export whether data may go straight to the destination. The node toggle is checked
 * first, then the backup type and export mode. The result carries only a reason.
 */
package eu.jaldato.vprotect.engine.datatransfer.destination;

import eu.jaldato.vprotect.engine.api.domain.Task;
import eu.jaldato.vprotect.engine.api.enums.BackupType;
import eu.jaldato.vprotect.engine.api.enums.VmExportImportMode;
import eu.jaldato.vprotect.engine.common.properties.NodePropertiesFetcher;
import eu.jaldato.vprotect.engine.common.properties.NodeProperty;

import java.util.Set;

/**
 * Decides whether an export may send its data straight to the destination instead of staging it.
 */
public final class DirectTransferPolicy {
    private static final Set<VmExportImportMode> DIRECT_TRANSFER_MODES = Set.of(
            VmExportImportMode.DISK_ATTACHMENT, VmExportImportMode.DISK_ATTACHMENT_CHANGED_BLOCK_TRACKING);

    private DirectTransferPolicy() {
    }

    public enum Reason {
        MASTER_TOGGLE_DISABLED,
        NO_SUPPORTED_CAPABILITY,
        SUPPORTED_CAPABILITY
    }

    public record Decision(Reason reason) {
    }

    public static Decision decide(Task task, BackupType backupType, VmExportImportMode mode) {
        // A new fetcher re-reads the properties file on each call. Boolean.parseBoolean accepts
        // only "true" in any case, so the default "false" or any other text disables direct
        // transfer.
        if (!Boolean.parseBoolean(new NodePropertiesFetcher().getProperty(NodeProperty.DIRECT_TRANSFER_ENABLED))) {
            return new Decision(Reason.MASTER_TOGGLE_DISABLED);
        }
        // Supported only with a non-null backup type and a DISK_ATTACHMENT mode. Example:
        // INCREMENTAL with IMAGE_TRANSFER gives NO_SUPPORTED_CAPABILITY, and a null mode is never
        // contained in the set.
        return new Decision(backupType != null && DIRECT_TRANSFER_MODES.contains(mode)
                ? Reason.SUPPORTED_CAPABILITY
                : Reason.NO_SUPPORTED_CAPABILITY);
    }
}
