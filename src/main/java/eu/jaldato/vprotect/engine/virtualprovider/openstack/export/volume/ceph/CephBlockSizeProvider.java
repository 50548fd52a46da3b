package eu.jaldato.vprotect.engine.virtualprovider.openstack.export.volume.ceph;

import eu.jaldato.vprotect.engine.datamanager.cbt.SingleThreadDiskAttachmentCbtExportStrategy;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.OpenstackNodeConfiguration;

public final class CephBlockSizeProvider {
    private CephBlockSizeProvider() {
    }

    /**
     * Every strategy writes the one block format, so Ceph increments use its block size; the node
     * configuration holds no setting that changes it.
     */
    public static int getBlockSizeInBytes(OpenstackNodeConfiguration nodeConfiguration) {
        return SingleThreadDiskAttachmentCbtExportStrategy.CBT_BLOCK_SIZE;
    }
}
