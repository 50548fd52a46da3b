package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository;

/**
 * Hypervisor storages as the central server keeps them.
 */
public interface OpenstackHypervisorStorageRepository {
}
