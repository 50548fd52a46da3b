package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository;

import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.model.OpenstackVirtualMachineDisk;

/**
 * Virtual machine disks as the central server keeps them.
 */
public interface OpenstackVirtualMachineDiskRepository {
    OpenstackVirtualMachineDisk getByGuid(String guid);

    OpenstackVirtualMachineDisk getByUuidAndVmGuid(String diskUuid, String vmGuid);
}
