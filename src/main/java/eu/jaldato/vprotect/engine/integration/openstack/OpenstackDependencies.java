/*
 * Gathers the collaborators the OpenStack integration needs into one injectable interface. The
 * toggle client, file system and thread operations have default implementations that read them
 * from runtimeInfra, so an implementation supplies them through that single method unless it
 * overrides them. The remaining methods are left to implementations. Some of them take the VM,
 * backup, task or hypervisor manager so that the returned object can be bound to a single job.
 */
package eu.jaldato.vprotect.engine.integration.openstack;

import eu.jaldato.vprotect.datatransfer.api.TransferConfiguration;
import eu.jaldato.vprotect.engine.api.domain.Backup;
import eu.jaldato.vprotect.engine.api.domain.HypervisorManager;
import eu.jaldato.vprotect.engine.api.domain.Task;
import eu.jaldato.vprotect.engine.api.domain.protectedentities.VirtualMachine;
import eu.jaldato.vprotect.engine.inventory.byscope.gateway.infrastructure.sender.ServerConnector;
import eu.jaldato.vprotect.engine.inventory.byscope.gateway.infrastructure.threadexecutor.ThreadExecutor;
import eu.jaldato.vprotect.engine.shared.registry.FileSystem;
import eu.jaldato.vprotect.engine.shared.registry.io.ThreadOps;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.OpenstackCertificateOperations;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.factory.OpenStackSdkClientFactoryUseCase;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.modularized.ConnectorFactory;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.modularized.OpenstackConnectorProvider;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.modularized.OpenstackInfra;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.application.InstanceBackupRepository;
import eu.jaldato.vprotect.featuretoggle.client.usecase.ToggleClient;

public interface OpenstackDependencies {
    OpenstackInfra runtimeInfra();

    /**
     * Returns a repository bound to the given VM, backup, task and manager, which matches the four
     * job values InstanceBackupRepositoryAdapter.of accepts.
     */
    InstanceBackupRepository instanceBackupRepository(
            VirtualMachine vm,
            Backup backup,
            Task task,
            HypervisorManager hypervisorManager
    );

    /**
     * Each default delegates on every call, so the value returned follows whatever runtimeInfra
     * returns at that moment.
     */
    default ToggleClient toggleClient() {
        return runtimeInfra().toggleClient();
    }

    OpenstackConnectorProvider connector();

    OpenstackCertificateOperations certificateOperations(HypervisorManager hypervisorManager, Task task);

    OpenStackSdkClientFactoryUseCase sdkClientFactory();

    ConnectorFactory connectorFactory();

    default FileSystem fileSystem() {
        return runtimeInfra().fileSystem();
    }

    default ThreadOps thread() {
        return runtimeInfra().threadOps();
    }

    TransferConfiguration transferConfiguration(long id);

    ServerConnector serverConnector();

    ThreadExecutor threadExecutor();
}
