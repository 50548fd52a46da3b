/*
 * Decides whether an incremental backup can build on a parent backup. It walks the parent's disk
 * files, resolves each disk's current export strategy, and compares the storage type that strategy
 * stands for with the type recorded on the file; any mismatch means a full backup. The distinct
 * strategies found are then each asked whether they are ready, with the CBT strategy standing in
 * when no usable disk file was found. storageTypeOf maps a strategy back to its type, giving null
 * for CBT.
 */
package eu.jaldato.vprotect.engine.virtualprovider.openstack.export.volume;

import eu.jaldato.vprotect.engine.api.domain.Backup;
import eu.jaldato.vprotect.engine.api.domain.BackupFile;
import eu.jaldato.vprotect.engine.api.domain.Task;
import eu.jaldato.vprotect.engine.api.enums.UnderlyingStorageType;
import eu.jaldato.vprotect.engine.datamanager.DiskAttachmentExportStrategy;
import eu.jaldato.vprotect.engine.datamanager.cbt.DiskAttachmentCBTExportStrategy;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.OpenstackBackupFileRepository;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.OpenstackBackupRepository;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.OpenstackVirtualMachineDiskRepository;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.model.OpenstackVirtualMachineDisk;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * An incremental backup is possible when every disk of the parent backup is ready for one through
 * the strategy that exports it.
 */
class IncrementalReadinessChecker {
    private static final Logger log = LogManager.getLogger(IncrementalReadinessChecker.class);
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

    /**
     * Every disk file of the parent backup must have been written by the strategy that exports the
     * disk now (same storage type, as merging requires), and each of those strategies must be ready.
     * Disks no longer known are skipped; with no disk files, the CBT strategy decides. With no
     * parent backup there is nothing to build on.
     */
    boolean isReadyForIncremental(Task task, Backup parentBackup) {
        if (parentBackup == null) {
            return false;
        }
        // The VM guid is read once from the parent backup and used to resolve every disk's
        // strategy.
        String vmGuid = backupRepository.getVirtualMachineGuid(parentBackup.getGuid());
        // Insertion-ordered set, so each strategy is asked once, in the order its disks were met,
        // even when many disks share it.
        Set<DiskAttachmentExportStrategy> strategies = new LinkedHashSet<>();
        for (BackupFile file : backupFileRepository.findByBackupGuid(parentBackup.getGuid())) {
            if (!file.isDisk() || file.getVmDisk() == null) {
                continue;
            }
            OpenstackVirtualMachineDisk disk = virtualMachineDiskRepository.getByGuid(file.getVmDisk().getGuid());
            if (disk == null) {
                continue;
            }
            DiskAttachmentExportStrategy strategy = resolver.resolve(vmGuid, disk.getUuid());
            // CBT maps to null here, so a file recorded with no storage type matches CBT, while a
            // file recorded with a provider type whose disk now resolves to CBT does not.
            if (storageTypeOf(strategy) != file.getUnderlyingStorageType()) {
                log.info("Disk {} was exported as {} storage, now as {}: a full backup is needed", disk.getUuid(),
                        file.getUnderlyingStorageType(), storageTypeOf(strategy));
                // Returns at the first mismatch, before any strategy is asked and without looking
                // at later disks.
                return false;
            }
            strategies.add(strategy);
        }
        // Also reached when every file was skipped, so readiness then rests on CBT alone.
        if (strategies.isEmpty()) {
            strategies.add(cbtStrategy);
        }
        // allMatch stops at the first strategy that is not ready; the stream is never empty
        // because of the step above.
        return strategies.stream().allMatch(strategy -> strategy.isReadyForIncremental(task, parentBackup));
    }

    private UnderlyingStorageType storageTypeOf(DiskAttachmentExportStrategy strategy) {
        // Matches by reference, not equals, so only instances in this list map to a type; the CBT
        // strategy or an instance from another list yields null.
        return storageProviderStrategies.stream()
                .filter(provider -> provider == strategy)
                .map(OpenstackStorageProviderDiskExportStrategy::underlyingStorageType)
                .findFirst()
                .orElse(null);
    }
}
