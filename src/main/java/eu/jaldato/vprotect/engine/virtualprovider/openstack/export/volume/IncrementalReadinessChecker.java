package eu.jaldato.vprotect.engine.virtualprovider.openstack.export.volume;

import eu.jaldato.vprotect.engine.api.domain.Backup;
import eu.jaldato.vprotect.engine.api.domain.Task;
import eu.jaldato.vprotect.engine.datamanager.cbt.DiskAttachmentCBTExportStrategy;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.OpenstackBackupFileRepository;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.OpenstackBackupRepository;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.OpenstackVirtualMachineDiskRepository;

import java.util.List;

/**
 * An incremental backup is possible when every disk of the parent backup is ready for one through
 * the strategy that exports it.
 */
class IncrementalReadinessChecker {
    private final DiskAttachmentCBTExportStrategy cbtStrategy;
    private final List<OpenstackStorageProviderDiskExportStrategy> storageProviderStrategies;
    private final DiskAttachmentExportStrategyResolver resolver;
    private final OpenstackBackupFileRepository backupFileRepository;
    private final OpenstackBackupRepository backupRepository;
    private final OpenstackVirtualMachineDiskRepository virtualMachineDiskRepository;

    IncrementalReadinessChecker(DiskAttachmentCBTExportStrategy cbtStrategy,
                                List<OpenstackStorageProviderDiskExportStrategy> storageProviderStrategies,
                                DiskAttachmentExportStrategyResolver resolver,
                                OpenstackBackupFileRepository backupFileRepository,
                                OpenstackBackupRepository backupRepository,
                                OpenstackVirtualMachineDiskRepository virtualMachineDiskRepository) {
        this.cbtStrategy = cbtStrategy;
        this.storageProviderStrategies = storageProviderStrategies;
        this.resolver = resolver;
        this.backupFileRepository = backupFileRepository;
        this.backupRepository = backupRepository;
        this.virtualMachineDiskRepository = virtualMachineDiskRepository;
    }

    boolean isReadyForIncremental(Task task, Backup parentBackup) {
        throw new UnsupportedOperationException("TODO");
    }
}
