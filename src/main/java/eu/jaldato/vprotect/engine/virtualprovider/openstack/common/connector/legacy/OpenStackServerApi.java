package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.legacy;

import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model.server.ServerResponse;

import java.util.List;

/**
 * Nova servers of the cloud.
 */
public interface OpenStackServerApi {
    List<ServerResponse> listAll();
}
