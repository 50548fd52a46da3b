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

    DiskAttachmentExportStrategy resolve(String vmGuid, String diskUuid) {
        throw new UnsupportedOperationException("TODO");
    }
}
