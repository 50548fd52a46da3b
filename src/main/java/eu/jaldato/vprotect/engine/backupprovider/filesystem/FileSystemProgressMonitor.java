/*
 * Keeps a running byte total in an AtomicLong, so threads can add concurrently without locking;
 * the total is never reset.
 */
package eu.jaldato.vprotect.engine.backupprovider.filesystem;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts the bytes a file-system copy has written.
 */
public class FileSystemProgressMonitor {
    private final AtomicLong processedBytes = new AtomicLong();

    public void addProcessedBytes(long bytes) {
        processedBytes.addAndGet(bytes);
    }

    public long getProcessedBytes() {
        return processedBytes.get();
    }
}
