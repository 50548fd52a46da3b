package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository;

/**
 * Storage providers (Ceph clusters, Pure arrays) as the central server keeps them.
 */
public interface OpenstackStorageProviderRepository {
}
