package eu.jaldato.vprotect.engine.virtualprovider.openstack.export.volume;

import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.OpenstackCommandExecutor;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.OpenstackNodeConfiguration;

import java.io.IOException;

/**
 * Bounds how many volumes are attached to this node's proxy VM at once.
 */
class OpenstackProxyVmDiskSlotLimiter {

    static OpenstackProxyVmDiskSlotLimiter global(OpenstackNodeConfiguration nodeConfiguration) {
        throw new UnsupportedOperationException("TODO");
    }

    SlotLease acquire(OpenstackCommandExecutor commandExecutor) throws IOException, InterruptedException {
        throw new UnsupportedOperationException("TODO");
    }

    /**
     * One held slot; closing gives it back.
     */
    final class SlotLease implements AutoCloseable {
        @Override
        public void close() {
        }
    }
}
