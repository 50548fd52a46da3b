package eu.jaldato.vprotect.engine.virtualprovider.openstack.export.volume;

import eu.jaldato.vprotect.engine.datamanager.DiskAttachmentExportStrategy;
import eu.jaldato.vprotect.engine.datamanager.cbt.DiskAttachmentCBTExportStrategy;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.OpenstackSnapshotRequirementRepository;

import java.util.List;

/**
 * Picks, per disk, the CBT strategy or the strategy of the storage the disk lives on.
 */
class DiskAttachmentExportStrategyResolver {
    private final OpenstackSnapshotRequirementRepository snapshotRequirementRepository;
    private final DiskAttachmentCBTExportStrategy cbtStrategy;
    private final List<OpenstackStorageProviderDiskExportStrategy> storageProviderStrategies;

    DiskAttachmentExportStrategyResolver(OpenstackSnapshotRequirementRepository snapshotRequirementRepository,
                                         DiskAttachmentCBTExportStrategy cbtStrategy,
                                         List<OpenstackStorageProviderDiskExportStrategy> storageProviderStrategies) {
        this.snapshotRequirementRepository = snapshotRequirementRepository;
        this.cbtStrategy = cbtStrategy;
        this.storageProviderStrategies = storageProviderStrategies;
    }

    /**
     * A disk that must be read through its storage's own snapshots goes to the strategy of that
     * storage; every other disk, and a storage no strategy serves, goes through CBT.
     */
    DiskAttachmentExportStrategy resolve(String vmGuid, String diskUuid) {
        return snapshotRequirementRepository.findStorageType(vmGuid, diskUuid)
                .flatMap(storageType -> storageProviderStrategies.stream()
                        .filter(strategy -> strategy.underlyingStorageType() == storageType)
                        .<DiskAttachmentExportStrategy>map(strategy -> strategy)
                        .findFirst())
                .orElse(cbtStrategy);
    }
}
