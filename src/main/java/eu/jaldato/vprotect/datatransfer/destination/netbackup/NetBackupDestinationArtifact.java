package eu.jaldato.vprotect.datatransfer.destination.netbackup;

import eu.jaldato.vprotect.datatransfer.destination.api.artifact.DestinationArtifact;
import eu.jaldato.vprotect.datatransfer.destination.netbackup.infrastructure.operations.backup.NetBackupFileTransfer;

import java.nio.file.Path;
import java.time.Clock;

class NetBackupDestinationArtifact implements DestinationArtifact {
    private final NetBackupFileTransfer transfer;
    private final Clock clock;
    private final Path objectPath;
    private final String clientName;

    NetBackupDestinationArtifact(NetBackupFileTransfer transfer, Clock clock, Path objectPath, String clientName) {
        this.transfer = transfer;
        this.clock = clock;
        this.objectPath = objectPath;
        this.clientName = clientName;
    }
}
