package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository;

/**
 * Hypervisors as the central server keeps them.
 */
public interface OpenstackHypervisorRepository {
}
