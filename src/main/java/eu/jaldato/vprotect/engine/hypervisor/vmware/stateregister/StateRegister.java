package eu.jaldato.vprotect.engine.hypervisor.vmware.stateregister;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * State of a VMware task's connection to its connector daemon: how many times it was retried.
 */
public class StateRegister {
    private final AtomicInteger retryCount = new AtomicInteger();

    public void incrementRetryCount() {
        retryCount.incrementAndGet();
    }

    public int getRetryCount() {
        return retryCount.get();
    }
}
