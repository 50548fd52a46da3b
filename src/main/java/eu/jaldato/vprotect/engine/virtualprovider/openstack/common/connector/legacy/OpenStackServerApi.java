package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.legacy;

import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model.server.ServerResponse;

import java.util.List;

import org.openstack4j.model.compute.VolumeAttachment;

/**
 * Nova servers of the cloud.
 */
public interface OpenStackServerApi {
    List<ServerResponse> listAll();

    /**
     * Attaches a volume to a server; the attachment's device is where the volume appears.
     */
    VolumeAttachment attachVolume(String serverId, String volumeId, String devicePath);

    void detachVolume(String serverId, String volumeId);

    /**
     * The host name of the hypervisor the server runs on.
     */
    String hypervisorHostname(String serverId);
}
