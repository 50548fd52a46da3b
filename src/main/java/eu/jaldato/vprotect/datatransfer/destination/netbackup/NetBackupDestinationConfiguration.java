/*
 * The NetBackup destination's settings: a root path for objects, plus the client, policy,
 * schedule, keyword and backup id strings that createTransfer also takes.
 */
package eu.jaldato.vprotect.datatransfer.destination.netbackup;

import java.nio.file.Path;

record NetBackupDestinationConfiguration(Path destinationRoot,
                                         String clientName,
                                         String policyName,
                                         String scheduleName,
                                         String keyword,
                                         String backupId) {
}
