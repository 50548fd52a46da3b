package eu.jaldato.vprotect.engine.virtualprovider.openstack.strategy.diskattachment;

import eu.jaldato.vprotect.engine.api.domain.Task;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.factory.OpenStackApiFactory;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.OpenstackProxyVmOperations;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.OpenstackScsiOperations;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.OpenstackAllocatedResourceRepository;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.OpenstackVirtualMachineRepository;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.model.OpenstackVirtualMachineDisk;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.task.OpenstackRestoreTaskOperations;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model.OpenstackAttachedDisk;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.volume.lifecycle.OpenStackVolumeManager;

/**
 * Attaches volumes to the proxy VM through Nova and finds the device they appear as.
 */
public class OpenStackProxyVmProvider implements OpenstackProxyVmOperations {
    private final OpenStackApiFactory apiFactory;
    private final OpenstackAllocatedResourceRepository allocatedResourceRepository;
    private final OpenstackVirtualMachineRepository virtualMachineRepository;
    private final OpenstackScsiOperations scsiOperations;
    private final OpenStackVolumeManager volumeManager;

    public OpenStackProxyVmProvider(OpenStackApiFactory apiFactory, Task task,
                                    OpenstackAllocatedResourceRepository allocatedResourceRepository,
                                    OpenstackVirtualMachineRepository virtualMachineRepository,
                                    OpenstackScsiOperations scsiOperations, OpenStackVolumeManager volumeManager) {
        this.apiFactory = apiFactory;
        this.allocatedResourceRepository = allocatedResourceRepository;
        this.virtualMachineRepository = virtualMachineRepository;
        this.scsiOperations = scsiOperations;
        this.volumeManager = volumeManager;
    }

    public OpenStackProxyVmProvider(OpenStackApiFactory apiFactory, OpenstackRestoreTaskOperations task,
                                    OpenstackAllocatedResourceRepository allocatedResourceRepository,
                                    OpenstackVirtualMachineRepository virtualMachineRepository,
                                    OpenstackScsiOperations scsiOperations, OpenStackVolumeManager volumeManager) {
        this(apiFactory, (Task) null, allocatedResourceRepository, virtualMachineRepository, scsiOperations, volumeManager);
    }

    @Override
    public OpenstackAttachedDisk attachEmptyDisk(String proxyVmUuid, OpenstackVirtualMachineDisk disk, String storageId) {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public OpenstackAttachedDisk attachDisk(String proxyVmUuid, String diskUuid, String snapshotUuid) {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public void detachDisk(String proxyVmUuid, OpenstackAttachedDisk disk) {
        throw new UnsupportedOperationException("TODO");
    }
}
