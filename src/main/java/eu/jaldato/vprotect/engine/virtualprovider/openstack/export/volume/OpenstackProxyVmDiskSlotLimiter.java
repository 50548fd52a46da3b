package eu.jaldato.vprotect.engine.virtualprovider.openstack.export.volume;

import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.OpenstackCommandExecutor;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.OpenstackNodeConfiguration;

import java.io.IOException;

/**
 * Bounds how many volumes are attached to this node's proxy VM at once.
 */
class OpenstackProxyVmDiskSlotLimiter {
    private static final long RECHECK_MILLIS = 1000;
    private static OpenstackProxyVmDiskSlotLimiter global;

    private int maxSlots;
    private int heldSlots;

    private OpenstackProxyVmDiskSlotLimiter(int maxSlots) {
        this.maxSlots = maxSlots;
    }

    /**
     * One limiter per process, shared by every attacher; the limit follows the latest node
     * configuration.
     */
    static synchronized OpenstackProxyVmDiskSlotLimiter global(OpenstackNodeConfiguration nodeConfiguration) {
        int maxSlots = Math.max(1, nodeConfiguration.maxAttachedVolumes());
        if (global == null) {
            global = new OpenstackProxyVmDiskSlotLimiter(maxSlots);
        } else {
            global.updateLimit(maxSlots);
        }
        return global;
    }

    private synchronized void updateLimit(int maxSlots) {
        this.maxSlots = maxSlots;
        notifyAll();
    }

    /**
     * Blocks until this process holds fewer slots than allowed and the node shows fewer attached
     * volumes than allowed (volumes attached by others count too). While waiting, the node is asked
     * again after every released slot or second.
     */
    synchronized SlotLease acquire(OpenstackCommandExecutor commandExecutor) throws IOException, InterruptedException {
        while (heldSlots >= maxSlots || commandExecutor.countAttachedVolumes() >= maxSlots) {
            wait(RECHECK_MILLIS);
        }
        heldSlots++;
        return new SlotLease();
    }

    private synchronized void release() {
        heldSlots--;
        notifyAll();
    }

    /**
     * One held slot; closing gives it back.
     */
    final class SlotLease implements AutoCloseable {
        private boolean closed;

        @Override
        public void close() {
            synchronized (OpenstackProxyVmDiskSlotLimiter.this) {
                if (!closed) {
                    closed = true;
                    release();
                }
            }
        }
    }
}
