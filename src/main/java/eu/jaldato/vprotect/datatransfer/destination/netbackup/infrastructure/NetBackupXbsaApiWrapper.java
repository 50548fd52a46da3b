/*
 * Lets the NetBackup destination open one XBSA transfer per object, identified by the object's
 * path and size, the client, policy, schedule, keyword, backup id and artifact id.
 */
package eu.jaldato.vprotect.datatransfer.destination.netbackup.infrastructure;

import eu.jaldato.vprotect.datatransfer.destination.netbackup.infrastructure.operations.backup.NetBackupFileTransfer;

import java.nio.file.Path;

/**
 * NetBackup's XBSA interface, handed in by the caller.
 */
public interface NetBackupXbsaApiWrapper {
    NetBackupFileTransfer createTransfer(Path objectPath, long size, String clientName, String policyName,
                                         String scheduleName, String keyword, String backupId, String artifactId);
}
