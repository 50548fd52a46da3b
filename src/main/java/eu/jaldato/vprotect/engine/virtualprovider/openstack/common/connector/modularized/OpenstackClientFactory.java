package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.modularized;

import eu.jaldato.vprotect.engine.api.domain.protectedentities.VirtualMachine;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.factory.OpenStackApiFactory;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.factory.OpenStackSdkClientFactoryUseCase;

/**
 * Holds the current scoped client.
 */
public interface OpenstackClientFactory {
    void scopeClientFromVMWithNovaMicroversion(VirtualMachine vm, String novaMicroversion);

    OpenStackApiFactory apiFactory();

    /**
     * The APIs of a client scoped to the given project; the current client is left as it is.
     */
    OpenStackApiFactory apiFactory(OpenStackSdkClientFactoryUseCase.ClientScope scope);
}
