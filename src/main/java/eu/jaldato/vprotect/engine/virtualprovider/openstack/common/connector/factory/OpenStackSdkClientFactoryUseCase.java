/*
 * Declares ClientScope, the project a client is scoped to, built from either VM model by taking
 * its project's guid.
 */
package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.factory;

import eu.jaldato.vprotect.engine.api.domain.protectedentities.VirtualMachine;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.model.OpenstackVirtualMachine;

/**
 * Creates SDK clients scoped to a project.
 */
public interface OpenStackSdkClientFactoryUseCase {

    /**
     * The project a client is scoped to.
     */
    record ClientScope(String projectGuid) {
        /**
         * Both overloads keep only the project guid, so two VMs in the same project yield equal
         * scopes (record equality).
         */
        public static ClientScope scopeFrom(VirtualMachine vm) {
            return new ClientScope(vm.getProject().getGuid());
        }

        /**
         * Same rule for the OpenStack module's own VM model.
         */
        public static ClientScope scopeFrom(OpenstackVirtualMachine vm) {
            return new ClientScope(vm.getProject().getGuid());
        }
    }
}
