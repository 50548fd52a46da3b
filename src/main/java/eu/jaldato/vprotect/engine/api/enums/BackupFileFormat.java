/*
 * Backup file formats; each _INC value is the incremental counterpart. The CBT strategy writes RAW
 * and CBT_DATABASE for full exports, and RAW_INC, CBT_DATABASE_INC and CBT_DISK_ATTACHMENT for
 * incremental ones.
 */
package eu.jaldato.vprotect.engine.api.enums;

public enum BackupFileFormat {
    RAW,
    RAW_INC,
    EXCLUDED_DISK,
    CBT_DATABASE,
    CBT_DATABASE_INC,
    CBT_DISK_ATTACHMENT,
    DISK_META_JSON,
    DISK_META_JSON_INC,
    VM_META_OPENSTACK,
    VM_META_OPENSTACK_INC,
    VM_META_VMWARE,
    VM_META_VMWARE_INC,
    NVRAM,
    NVRAM_INC
}
