package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository;

import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.model.OpenstackVirtualMachine;

/**
 * Virtual machines as the central server keeps them.
 */
public interface OpenstackVirtualMachineRepository {
    OpenstackVirtualMachine getByUuidAndHvmGuid(String uuid, String hypervisorManagerGuid);

    /**
     * The directory on this node that the VM's backup files are staged in.
     */
    String stagingDirectory(String vmGuid);
}
