/*
 * Kinds of backup destination: file system, NetBackup (two variants) and Rubrik.
 */
package eu.jaldato.vprotect.engine.api.enums;

public enum BackupDestinationType {
    FILESYSTEM,
    NETBACKUP,
    NETBACKUP_V2,
    RUBRIK
}
