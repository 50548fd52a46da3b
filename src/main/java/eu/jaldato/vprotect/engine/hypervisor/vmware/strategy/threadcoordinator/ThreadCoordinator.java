package eu.jaldato.vprotect.engine.hypervisor.vmware.strategy.threadcoordinator;

import java.util.concurrent.Semaphore;

/**
 * Limits how many connector threads run at once for one VM of a task. A thread takes a slot when it
 * starts and gives it back when it stops.
 */
public class ThreadCoordinator {
    private final String owner;
    private final Semaphore slots;

    public ThreadCoordinator(String owner, int maxThreads) {
        this.owner = owner;
        this.slots = new Semaphore(maxThreads);
    }

    /**
     * Fails at once, without waiting, when every slot is taken.
     */
    public void acquire() {
        if (!slots.tryAcquire()) {
            throw new IllegalStateException("No free connector thread for " + owner);
        }
    }

    public void release() {
        slots.release();
    }
}
