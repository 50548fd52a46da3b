package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.pure;

import eu.jaldato.vprotect.engine.api.enums.UnderlyingStorageType;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.OpenstackHypervisorStorageRepository;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.OpenstackStorageProviderRepository;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.model.OpenstackStorageProvider;

import java.util.List;

/**
 * Gives the Pure array API for the storage a volume lives on. Cinder's Pure backend keeps a volume
 * as "volume-&lt;volume id&gt;-cinder" and its snapshots as "&lt;volume&gt;.snapshot-&lt;snapshot id&gt;".
 */
public class OpenStackPureApiProvider {
    private final OpenstackStorageProviderRepository storageProvider;
    private final PureHttpClientFactory httpClientFactory;

    public OpenStackPureApiProvider(OpenstackHypervisorStorageRepository hypervisorStorageRepository,
                                    OpenstackStorageProviderRepository storageProvider,
                                    PureHttpClientFactory httpClientFactory) {
        this.storageProvider = storageProvider;
        this.httpClientFactory = httpClientFactory;
    }

    /**
     * A client to the array the volume lives on; fails when the volume is on no Pure array.
     */
    private PureArrayClient clientFor(String volumeUuid) {
        OpenstackStorageProvider array = storageProvider.findByVolumeUuid(volumeUuid)
                .filter(provider -> provider.getType() == UnderlyingStorageType.PURE)
                .orElseThrow(() -> new IllegalStateException("Volume " + volumeUuid + " is not on a Pure array"));
        return httpClientFactory.create(array.getUrl(), array.getApiToken());
    }

    /**
     * The segments of the volume that changed from one of its Cinder snapshots to a later one.
     */
    public List<PureArrayClient.DiffSegment> changedSegments(String volumeUuid, String fromSnapshotId, String toSnapshotId, int blockSize) {
        String volume = "volume-" + volumeUuid + "-cinder";
        return clientFor(volumeUuid).diffVolume(volume + ".snapshot-" + toSnapshotId, volume + ".snapshot-" + fromSnapshotId, blockSize);
    }
}
