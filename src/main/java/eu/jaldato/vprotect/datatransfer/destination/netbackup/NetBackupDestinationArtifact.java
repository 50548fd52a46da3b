/*
 * Adapts a NetBackupFileTransfer to the DestinationArtifact contract, counting the bytes written
 * and timing the object on the injected clock from construction to close.
 */
package eu.jaldato.vprotect.datatransfer.destination.netbackup;

import eu.jaldato.vprotect.datatransfer.destination.api.artifact.DestinationArtifact;
import eu.jaldato.vprotect.datatransfer.destination.netbackup.infrastructure.operations.backup.NetBackupFileTransfer;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The destination-side handle of one file sent through an already started NetBackup transfer:
 * writes go to the transfer, close finishes it once and logs how long the object took.
 */
class NetBackupDestinationArtifact implements DestinationArtifact {
    private static final Logger log = LogManager.getLogger(NetBackupDestinationArtifact.class);
    private final NetBackupFileTransfer transfer;
    private final Clock clock;
    private final Path objectPath;
    private final String clientName;
    /**
     * Taken at construction, so the logged duration also covers any time before the first write.
     */
    private final Instant startedAt;
    /**
     * Sum of the lengths passed to write, used only for the log line.
     */
    private long bytesWritten;
    private boolean closed;

    NetBackupDestinationArtifact(NetBackupFileTransfer transfer, Clock clock, Path objectPath, String clientName) {
        this.transfer = transfer;
        this.clock = clock;
        this.objectPath = objectPath;
        this.clientName = clientName;
        this.startedAt = clock.instant();
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        // Writes after close are refused instead of reaching a transfer that has already finished.
        if (closed) {
            throw new IOException("NetBackup object " + objectPath + " is already closed");
        }
        transfer.write(buffer, offset, length);
        bytesWritten += length;
    }

    @Override
    public void close() throws IOException {
        // A repeated close returns early, so finish runs at most once.
        if (closed) {
            return;
        }
        // Set before finish is called, so if finish throws, a later close still does not call it
        // again.
        closed = true;
        transfer.finish();
        log.info("Sent {} bytes to NetBackup object {} for client {} in {}", bytesWritten, objectPath, clientName,
                Duration.between(startedAt, clock.instant()));
    }
}
