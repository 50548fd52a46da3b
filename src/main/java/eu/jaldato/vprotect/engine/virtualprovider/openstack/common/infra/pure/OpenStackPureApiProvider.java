package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.pure;

import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.OpenstackHypervisorStorageRepository;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.OpenstackStorageProviderRepository;

/**
 * Gives the Pure array API for the storage a volume lives on.
 */
public class OpenStackPureApiProvider {
    private final OpenstackHypervisorStorageRepository hypervisorStorageRepository;
    private final OpenstackStorageProviderRepository storageProvider;
    private final PureHttpClientFactory httpClientFactory;

    public OpenStackPureApiProvider(OpenstackHypervisorStorageRepository hypervisorStorageRepository,
                                    OpenstackStorageProviderRepository storageProvider,
                                    PureHttpClientFactory httpClientFactory) {
        this.hypervisorStorageRepository = hypervisorStorageRepository;
        this.storageProvider = storageProvider;
        this.httpClientFactory = httpClientFactory;
    }
}
