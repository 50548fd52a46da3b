/*
 * Opens NetBackup destination artifacts. open combines the destination configuration with the
 * per-artifact context to derive an object path, asks the API wrapper for a transfer sized to the
 * source, starts that transfer, and wraps it together with the clock and client name.
 */
package eu.jaldato.vprotect.datatransfer.destination.netbackup;

import eu.jaldato.vprotect.datatransfer.destination.api.artifact.DestinationArtifact;
import eu.jaldato.vprotect.datatransfer.destination.api.artifact.DestinationArtifactContext;
import eu.jaldato.vprotect.datatransfer.destination.api.artifact.DestinationArtifacts;
import eu.jaldato.vprotect.datatransfer.destination.netbackup.infrastructure.NetBackupXbsaApiWrapper;
import eu.jaldato.vprotect.datatransfer.destination.netbackup.infrastructure.operations.backup.NetBackupFileTransfer;
import eu.jaldato.vprotect.datatransfer.mode.TransferMode;
import eu.jaldato.vprotect.datatransfer.request.TransferRequest;

import java.nio.file.Path;
import java.time.Clock;
import java.util.Set;

class NetBackupDestinationArtifacts implements DestinationArtifacts {

    private final NetBackupXbsaApiWrapper apiWrapper;
    private final NetBackupDestinationConfiguration netBackupDestinationConfiguration;
    private final Clock clock;

    NetBackupDestinationArtifacts(NetBackupDestinationConfiguration netBackupDestinationConfiguration,
                                  Clock clock,
                                  NetBackupXbsaApiWrapper apiWrapper) {
        this.apiWrapper = apiWrapper;
        this.netBackupDestinationConfiguration = netBackupDestinationConfiguration;
        this.clock = clock;
    }

    @Override
    public Set<TransferMode> supportedModes() {
        // Returns an immutable one-element set, so BLOCK_ACCESS is the only mode this destination
        // declares.
        return Set.of(TransferMode.BLOCK_ACCESS);
    }

    @Override
    public DestinationArtifact open(TransferRequest request,
                                    DestinationArtifactContext context,
                                    TransferMode selectedMode) {
        String artifactId = context.artifactId().value();
        String policy = netBackupDestinationConfiguration.policyName();
        String schedule = netBackupDestinationConfiguration.scheduleName();
        String backupId = netBackupDestinationConfiguration.backupId();
        String keyword = netBackupDestinationConfiguration.keyword();
        String clientName = netBackupDestinationConfiguration.clientName();
        // Only the root component of the absolute destinationRoot is kept, and the parent
        // directory of the relative path is resolved against it; for example, destinationRoot
        // /data/nb with relative path vm1/disk0.raw gives /vm1, and normalize removes any "." and
        // ".." segments.
        Path objectPath = netBackupDestinationConfiguration.destinationRoot().toAbsolutePath().getRoot().resolve(context.relativePath().getParent()).normalize();
        // The source size in bytes is passed up front together with the client, policy, schedule,
        // keyword, backup id and artifact id, so each transfer is created for one artifact of
        // known length.
        NetBackupFileTransfer transfer =  apiWrapper.createTransfer(objectPath, context.sourceSize().bytes(), clientName,
                policy, schedule, keyword, backupId, artifactId);
        // The transfer is started before it is wrapped, so the returned artifact is already
        // running.
        transfer.start();
        return new NetBackupDestinationArtifact(transfer, clock, objectPath, clientName);
    }
}
