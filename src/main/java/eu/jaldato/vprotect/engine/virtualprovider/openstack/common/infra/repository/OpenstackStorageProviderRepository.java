package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository;

import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.model.OpenstackStorageProvider;

import java.util.Optional;

/**
 * Storage providers (Ceph clusters, Pure arrays) as the central server keeps them.
 */
public interface OpenstackStorageProviderRepository {
    /**
     * The provider whose storage holds the volume; empty when the volume lives on no known provider.
     */
    Optional<OpenstackStorageProvider> findByVolumeUuid(String volumeUuid);
}
