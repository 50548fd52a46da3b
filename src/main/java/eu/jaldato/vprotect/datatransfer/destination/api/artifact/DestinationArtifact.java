package eu.jaldato.vprotect.datatransfer.destination.api.artifact;

import java.io.Closeable;
import java.io.IOException;

/**
 * One file being written to a destination: bytes are written in order, and close commits the file.
 */
public interface DestinationArtifact extends Closeable {
    void write(byte[] buffer, int offset, int length) throws IOException;
}
