package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository;

import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.model.OpenstackNode;

/**
 * This node's record on the central server.
 */
public interface OpenstackNodeRepository {
    OpenstackNode getSelfInfo();

    void updateProxyVmUuid(String proxyVmUuid);
}
