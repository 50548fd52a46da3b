// Stands for the registry holding the current scoped SDK client of the cloud: which project it is
// scoped to and which Nova microversion it asks for.
package stubs.openstack;

import eu.jaldato.vprotect.engine.api.domain.protectedentities.VirtualMachine;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.factory.OpenStackApiFactory;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.factory.OpenStackSdkClientFactoryUseCase;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.modularized.OpenstackClientFactory;

public class InMemoryClientFactory implements OpenstackClientFactory {
    private final InMemoryCloud cloud;
    private String projectId;
    private String novaMicroversion;

    public InMemoryClientFactory(InMemoryCloud cloud, String projectId) {
        this.cloud = cloud;
        this.projectId = projectId;
    }

    @Override
    public synchronized void scopeClientFromVMWithNovaMicroversion(VirtualMachine vm, String novaMicroversion) {
        this.projectId = vm.getProject().getGuid();
        this.novaMicroversion = novaMicroversion;
    }

    @Override
    public synchronized InMemoryOpenStackApiFactory apiFactory() {
        return new InMemoryOpenStackApiFactory(cloud, projectId, novaMicroversion);
    }

    @Override
    public synchronized OpenStackApiFactory apiFactory(OpenStackSdkClientFactoryUseCase.ClientScope scope) {
        return new InMemoryOpenStackApiFactory(cloud, scope.projectGuid(), novaMicroversion);
    }

    /** The microversion the current client asks for; null until it is rescoped. */
    public synchronized String novaMicroversion() {
        return novaMicroversion;
    }
}
