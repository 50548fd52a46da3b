package eu.jaldato.vprotect.datatransfer.genericincremental.reader;

import java.io.Closeable;
import java.io.IOException;
import java.util.Optional;

/**
 * The reader the transfer side reads a disk's data from.
 */
public interface GenericIncrementalReader extends Closeable {
    /**
     * Fills the buffer with the next bytes to send; -1 at the end.
     */
    int read(byte[] buffer) throws IOException;

    /**
     * The changed-block metadata of an incremental read, once all data has been read.
     */
    Optional<byte[]> changedBlockMetadata();
}
