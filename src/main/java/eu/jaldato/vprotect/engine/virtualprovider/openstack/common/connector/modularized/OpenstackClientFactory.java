package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.modularized;

import eu.jaldato.vprotect.engine.api.domain.protectedentities.VirtualMachine;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.factory.OpenStackApiFactory;

/**
 * Holds the current scoped client.
 */
public interface OpenstackClientFactory {
    void scopeClientFromVMWithNovaMicroversion(VirtualMachine vm, String novaMicroversion);

    OpenStackApiFactory apiFactory();
}
