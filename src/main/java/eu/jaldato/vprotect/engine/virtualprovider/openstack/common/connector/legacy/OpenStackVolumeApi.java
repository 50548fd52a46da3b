/*
 * Cinder volume access of one scoped client.
 */
package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.legacy;

import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.model.OpenstackVirtualMachineDisk;

import java.util.List;

/**
 * Cinder volumes of the cloud.
 */
public interface OpenStackVolumeApi {
    /**
     * Takes both the VM's uuid and its guid.
     */
    List<OpenstackVirtualMachineDisk> fetchVmDisks(String vmUuid, String vmGuid);
}
