/*
 * How VM data is exported and imported; only the two DISK_ATTACHMENT modes allow direct transfer.
 */
package eu.jaldato.vprotect.engine.api.enums;

public enum VmExportImportMode {
    DISK_ATTACHMENT,
    DISK_ATTACHMENT_CHANGED_BLOCK_TRACKING,
    SSH_TRANSFER,
    IMAGE_TRANSFER
}
