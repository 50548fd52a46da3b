package eu.jaldato.vprotect.datatransfer.destination.netbackup.infrastructure.operations.backup;

/**
 * One object being sent to NetBackup through XBSA.
 */
public interface NetBackupFileTransfer {
    void start();
}
