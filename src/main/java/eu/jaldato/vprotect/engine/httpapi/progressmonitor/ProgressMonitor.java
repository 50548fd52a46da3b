/*
 * Counts a task's done bytes against a total fixed at construction. The AtomicLong lets parallel
 * workers add bytes concurrently.
 */
package eu.jaldato.vprotect.engine.httpapi.progressmonitor;

import eu.jaldato.vprotect.engine.api.domain.Task;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Progress of a task's data work: total and done bytes.
 */
public class ProgressMonitor {
    private final long totalBytes;
    private final Task task;
    /**
     * Only grows; nothing bounds it by totalBytes, and no percentage is computed here.
     */
    private final AtomicLong doneBytes = new AtomicLong();

    public ProgressMonitor(long totalBytes, Task task) {
        this.totalBytes = totalBytes;
        this.task = task;
    }

    public void addDoneBytes(long bytes) {
        doneBytes.addAndGet(bytes);
    }

    public long getDoneBytes() {
        return doneBytes.get();
    }

    public long getTotalBytes() {
        return totalBytes;
    }
}
