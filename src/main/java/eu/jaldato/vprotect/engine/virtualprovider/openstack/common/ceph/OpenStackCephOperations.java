package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.ceph;

import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.OpenstackCommandExecutor;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.OpenstackNodeConfiguration;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.OpenstackHypervisorStorageRepository;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.OpenstackStorageProviderRepository;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.OpenstackVirtualMachineDiskRepository;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.OpenstackVirtualMachineRepository;

/**
 * Ceph work on the volumes of an OpenStack cloud.
 */
public class OpenStackCephOperations {
    private final OpenstackVirtualMachineRepository virtualMachineRepository;
    private final OpenstackVirtualMachineDiskRepository virtualMachineDiskRepository;
    private final OpenstackHypervisorStorageRepository hypervisorStorageRepository;
    private final OpenstackStorageProviderRepository storageProvider;
    private final OpenstackCommandExecutor commandExecutor;
    private final CephDeviceConnectorFactory deviceConnectorFactory;
    private final CephIncrementalOperations incrementalOperations;
    private final OpenstackNodeConfiguration nodeConfiguration;

    public OpenStackCephOperations(OpenstackVirtualMachineRepository virtualMachineRepository,
                                   OpenstackVirtualMachineDiskRepository virtualMachineDiskRepository,
                                   OpenstackHypervisorStorageRepository hypervisorStorageRepository,
                                   OpenstackStorageProviderRepository storageProvider,
                                   OpenstackCommandExecutor commandExecutor,
                                   CephDeviceConnectorFactory deviceConnectorFactory,
                                   CephIncrementalOperations incrementalOperations,
                                   OpenstackNodeConfiguration nodeConfiguration) {
        this.virtualMachineRepository = virtualMachineRepository;
        this.virtualMachineDiskRepository = virtualMachineDiskRepository;
        this.hypervisorStorageRepository = hypervisorStorageRepository;
        this.storageProvider = storageProvider;
        this.commandExecutor = commandExecutor;
        this.deviceConnectorFactory = deviceConnectorFactory;
        this.incrementalOperations = incrementalOperations;
        this.nodeConfiguration = nodeConfiguration;
    }
}
