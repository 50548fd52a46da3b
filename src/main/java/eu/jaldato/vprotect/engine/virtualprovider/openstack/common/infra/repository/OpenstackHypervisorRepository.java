package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository;

import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.model.OpenstackHypervisor;

/**
 * Hypervisors as the central server keeps them.
 */
public interface OpenstackHypervisorRepository {
    OpenstackHypervisor getByHost(String host);
}
