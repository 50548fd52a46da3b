package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.volume.transfer;

import eu.jaldato.vprotect.engine.shared.registry.io.ThreadOps;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.factory.OpenStackSdkClientFactoryUseCase;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.modularized.OpenstackClientFactory;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model.timeout.TimeoutPolicy;

import java.util.List;

/**
 * Moves volumes from one project into another.
 */
public class VolumeTransferrer {
    private final OpenstackClientFactory clientRegistry;
    private final TimeoutPolicy timeoutPolicy;
    private final ThreadOps threadOps;

    public VolumeTransferrer(OpenstackClientFactory clientRegistry, TimeoutPolicy timeoutPolicy, ThreadOps threadOps) {
        this.clientRegistry = clientRegistry;
        this.timeoutPolicy = timeoutPolicy;
        this.threadOps = threadOps;
    }

    public void transfer(OpenStackSdkClientFactoryUseCase.ClientScope from,
                         OpenStackSdkClientFactoryUseCase.ClientScope to,
                         List<String> volumeUuids) {
        throw new UnsupportedOperationException("TODO");
    }
}
