package eu.jaldato.vprotect.engine.virtualprovider.openstack.export.volume.ceph;

import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.OpenstackNodeConfiguration;

public final class CephBlockSizeProvider {
    private CephBlockSizeProvider() {
    }

    public static int getBlockSizeInBytes(OpenstackNodeConfiguration nodeConfiguration) {
        throw new UnsupportedOperationException("TODO");
    }
}
