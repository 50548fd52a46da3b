/*
 * Routes each disk export to a concrete DiskAttachmentExportStrategy, chosen by a resolver
 * function keyed on VM guid and disk uuid. For transfer API exports, Ceph and Pure strategies get
 * their own methods; any other strategy is wrapped in an OpenstackDirectTransferOrchestrator,
 * whose NetBackup V2 or generic method is then called. Legacy exports call the resolved strategy
 * and stamp the resulting disk files with the storage type of a storage-provider strategy. Merging
 * later reads that stamp to pick the matching storage-provider strategy, falling back to the base
 * strategy. Capability queries are true if the base or any storage-provider strategy reports true.
 * Instances are built by perDisk, or by fixed, which always resolves to one strategy.
 */
package eu.jaldato.vprotect.engine.virtualprovider.openstack.export.volume;

import eu.jaldato.vprotect.engine.api.domain.Backup;
import eu.jaldato.vprotect.engine.api.domain.BackupFile;
import eu.jaldato.vprotect.engine.api.domain.ProtectedEntitySnapshot;
import eu.jaldato.vprotect.engine.api.domain.Task;
import eu.jaldato.vprotect.engine.api.domain.protectedentities.VirtualMachine;
import eu.jaldato.vprotect.engine.api.enums.UnderlyingStorageType;
import eu.jaldato.vprotect.engine.datamanager.DiskAttachmentExportStrategy;
import eu.jaldato.vprotect.engine.datamanager.cbt.DiskAttachmentCBTExportStrategy;
import eu.jaldato.vprotect.engine.datatransfer.destination.EngineTransferApi;
import eu.jaldato.vprotect.engine.httpapi.progressmonitor.ProgressMonitor;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.domain.Disk;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.domain.InstanceId;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.volume.ceph.CephDiskExportStrategy;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.volume.directtransfer.OpenstackDirectTransferOrchestrator;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.volume.pure.PureDiskExportStrategy;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;

/**
 * Implements the strategy interface so it can be used wherever a strategy is expected. However,
 * the interface's two export methods throw here, so callers must use the overloads that take an
 * InstanceId.
 */
class DiskExportStrategyRouter implements DiskAttachmentExportStrategy {

    /**
     * Fallback for merge, the sole target for restore, and always included in capability checks.
     */
    private final DiskAttachmentExportStrategy baseStrategy;
    /**
     * Matched by underlyingStorageType when choosing a merge strategy. It is empty for routers
     * built by fixed.
     */
    private final List<OpenstackStorageProviderDiskExportStrategy> storageProviderStrategies;
    /**
     * Takes the VM guid and the disk uuid, in that order, and returns the strategy for that disk.
     */
    private final BiFunction<String, String, DiskAttachmentExportStrategy> strategyResolver;
    /**
     * Kept separate from the strategies, so readiness need not come from the strategy that later
     * exports the disk.
     */
    private final BiPredicate<Task, Backup> incrementalReadiness;

    private DiskExportStrategyRouter(DiskAttachmentExportStrategy baseStrategy,
                                     List<OpenstackStorageProviderDiskExportStrategy> storageProviderStrategies,
                                     BiFunction<String, String, DiskAttachmentExportStrategy> strategyResolver,
                                     BiPredicate<Task, Backup> incrementalReadiness) {
        this.baseStrategy = baseStrategy;
        this.storageProviderStrategies = storageProviderStrategies;
        this.strategyResolver = strategyResolver;
        this.incrementalReadiness = incrementalReadiness;
    }

    public static DiskExportStrategyRouter perDisk(DiskAttachmentCBTExportStrategy cbtStrategy,
                                                    List<OpenstackStorageProviderDiskExportStrategy> storageProviderStrategies,
                                                    DiskAttachmentExportStrategyResolver resolver,
                                                    IncrementalReadinessChecker readinessChecker) {
        // Adapts the resolver and checker objects to the functional fields through method
        // references.
        return perDisk(cbtStrategy, storageProviderStrategies, resolver::resolve, readinessChecker::isReadyForIncremental);
    }

    /**
     * Lets callers or tests pass plain lambdas instead of resolver and checker objects.
     */
    public static DiskExportStrategyRouter perDisk(DiskAttachmentExportStrategy baseStrategy,
                                                    List<OpenstackStorageProviderDiskExportStrategy> storageProviderStrategies,
                                                    BiFunction<String, String, DiskAttachmentExportStrategy> strategyResolver,
                                                    BiPredicate<Task, Backup> incrementalReadiness) {
        return new DiskExportStrategyRouter(baseStrategy, storageProviderStrategies, strategyResolver, incrementalReadiness);
    }

    /**
     * Fixed single-strategy router ignoring disk/instance context.
     */
    public static DiskExportStrategyRouter fixed(CephDiskExportStrategy cephStrategy) {
        // The cast selects the general overload. Without it, this call would resolve to itself and
        // recurse without end.
        return fixed((DiskAttachmentExportStrategy) cephStrategy);
    }

    public static DiskExportStrategyRouter fixed(DiskAttachmentExportStrategy strategy) {
        // The resolver ignores its arguments, readiness comes from the strategy itself, and the
        // empty provider list means merges always fall back to this strategy.
        return new DiskExportStrategyRouter(strategy, List.of(), (vmGuid, diskUuid) -> strategy,
                strategy::isReadyForIncremental);
    }

    DiskAttachmentExportStrategy resolveStrategy(String vmGuid, String diskUuid) {
        return strategyResolver.apply(vmGuid, diskUuid);
    }

    public List<BackupFile> exportFullWithTransferApi(AttachedVolumeExportRequest request, String targetPath,
                                                      EngineTransferApi transferApi, boolean netBackupV2) {
        // The instance guid serves as the VM guid key for resolution.
        DiskAttachmentExportStrategy strategy = resolveStrategy(request.instance().instanceId().guid(), request.disk().getUuid());
        // Ceph receives the staging path and the disk record but neither the progress monitor nor
        // the snapshots.
        if (strategy instanceof CephDiskExportStrategy cephStrategy) {
            return cephStrategy.exportFullWithTransferApi(request.instance().stagingPath(), request.disk(), targetPath,
                    transferApi, netBackupV2);
        }
        // Pure's full export also needs the task and the current snapshot.
        if (strategy instanceof PureDiskExportStrategy pureStrategy) {
            return pureStrategy.exportFullWithTransferApi(request.instance().stagingPath(), request.disk(), targetPath,
                    transferApi, request.task(), request.currentSnapshot());
        }

        // Throws NoSuchElementException when the disk uuid is not among the instance's disks, so a
        // disk must be registered on the instance before this call.
        OpenstackDirectTransferOrchestrator exporter = directTransfer(
                request.instance().disk(request.disk().getUuid()).orElseThrow(),
                targetPath, transferApi, strategy);
        // The flag only selects which orchestrator method runs. The orchestrator is built the same
        // way in both cases.
        return netBackupV2 ? exporter.exportFullNetbackup() : exporter.exportFullGeneric();
    }

    public List<BackupFile> exportIncrementalWithTransferApi(AttachedVolumeExportRequest request, String targetPath,
                                                              EngineTransferApi transferApi, boolean netBackupV2) {
        DiskAttachmentExportStrategy strategy = resolveStrategy(request.instance().instanceId().guid(), request.disk().getUuid());
        if (strategy instanceof CephDiskExportStrategy cephStrategy) {
            // Unlike full export, Ceph incremental export also receives the VM, the task and both
            // snapshots.
            return cephStrategy.exportIncWithTransferApi(request.instance().stagingPath(), request.virtualMachine(),
                    request.disk(), targetPath, transferApi, request.task(),
                    request.previousSnapshot(), request.currentSnapshot());
        }
        if (strategy instanceof PureDiskExportStrategy pureStrategy) {
            return pureStrategy.exportIncWithTransferApi(request.instance().stagingPath(), request.disk(), targetPath,
                    transferApi, request.task(), request.previousSnapshot(), request.currentSnapshot());
        }

        OpenstackDirectTransferOrchestrator exporter = directTransfer(
                request.instance().disk(request.disk().getUuid()).orElseThrow(),
                targetPath, transferApi, strategy);
        // The generic incremental branch calls exportInc, mirroring exportFullGeneric on the full
        // side.
        return netBackupV2 ? exporter.exportIncNetbackup() : exporter.exportInc();
    }

    private OpenstackDirectTransferOrchestrator directTransfer(Disk disk, String targetPath,
                                                               EngineTransferApi transferApi,
                                                               DiskAttachmentExportStrategy strategy) {
        return new OpenstackDirectTransferOrchestrator(disk, targetPath, transferApi, strategy);
    }

    public List<BackupFile> exportDiskFull(InstanceId instanceId,
                                           VirtualMachine vm,
                                           String diskUuid, String targetPath,
                                           ProgressMonitor progressMonitor,
                                           ProtectedEntitySnapshot previousSnapshot,
                                           ProtectedEntitySnapshot currentSnapshot,
                                           Task task) {
        DiskAttachmentExportStrategy strategy = resolveStrategy(instanceId.guid(), diskUuid);
        // Only the full variant forwards the task to the strategy.
        List<BackupFile> backupFiles = strategy.exportDiskFull(vm, diskUuid, targetPath, progressMonitor, previousSnapshot, currentSnapshot, task);
        // The stamp must be set here, at export time, because mergeFiles later relies on it to
        // find the same storage-provider strategy.
        markUnderlyingStorageTypeIfNeeded(strategy, backupFiles);
        return backupFiles;
    }

    public List<BackupFile> exportDiskIncremental(InstanceId instanceId,
                                                  VirtualMachine vm,
                                                  String diskUuid, String targetPath,
                                                  ProgressMonitor progressMonitor,
                                                  ProtectedEntitySnapshot previousSnapshot,
                                                  ProtectedEntitySnapshot currentSnapshot) {
        DiskAttachmentExportStrategy strategy = resolveStrategy(instanceId.guid(), diskUuid);
        // The strategy receives no task on the incremental path.
        List<BackupFile> backupFiles = strategy.exportDiskIncremental(vm, diskUuid, targetPath, progressMonitor, previousSnapshot, currentSnapshot);
        // Stamps incremental files the same way as full ones, so a full and an incremental file
        // from the same provider compare equal in resolveMergeStrategy.
        markUnderlyingStorageTypeIfNeeded(strategy, backupFiles);
        return backupFiles;
    }

    @Override
    public List<BackupFile> exportDiskFull(VirtualMachine vm,
                                           String diskUuid, String targetPath,
                                           ProgressMonitor progressMonitor,
                                           ProtectedEntitySnapshot previousSnapshot,
                                           ProtectedEntitySnapshot currentSnapshot,
                                           Task task) {
        // Without an InstanceId no strategy can be resolved, so this entry point always fails.
        throw new UnsupportedOperationException("InstanceId is required for disk export");
    }

    @Override
    public List<BackupFile> exportDiskIncremental(VirtualMachine vm,
                                                  String diskUuid, String targetPath,
                                                  ProgressMonitor progressMonitor,
                                                  ProtectedEntitySnapshot previousSnapshot,
                                                  ProtectedEntitySnapshot currentSnapshot) {
        // Fails for the same reason as the full variant.
        throw new UnsupportedOperationException("InstanceId is required for disk export");
    }

    @Override
    public void restoreRequiredFiles(Backup parentBackup, Backup currentBackup,
                                     VirtualMachine protectedEntity) {
        // Restores ignore the storage-provider strategies entirely.
        baseStrategy.restoreRequiredFiles(parentBackup, currentBackup, protectedEntity);
    }

    @Override
    public boolean isReadyForIncremental(Task task, Backup parentBackup) {
        // Delegates to the predicate supplied at construction.
        return incrementalReadiness.test(task, parentBackup);
    }

    @Override
    public void mergeFiles(BackupFile fullBackupFile, BackupFile incrementalBackupFile, Map<String, String> restoredFiles) throws IOException {
        // Fails before merging when the two files carry different storage types.
        resolveMergeStrategy(fullBackupFile, incrementalBackupFile).mergeFiles(fullBackupFile, incrementalBackupFile, restoredFiles);
    }

    @Override
    public boolean isIncrementalExportSupported() {
        // True if the base or any storage-provider strategy supports incremental export, even if
        // the strategy resolved for a given disk does not.
        return baseStrategy.isIncrementalExportSupported()
                || storageProviderStrategies.stream().anyMatch(DiskAttachmentExportStrategy::isIncrementalExportSupported);
    }

    @Override
    public boolean isMergeRequired(List<Backup> backups) {
        // A merge is required if any strategy reports it required for the given backups.
        return baseStrategy.isMergeRequired(backups)
                || storageProviderStrategies.stream().anyMatch(strategy -> strategy.isMergeRequired(backups));
    }

    @Override
    public boolean isBackupCopySupported() {
        // Reports backup copy support if any strategy has it.
        return baseStrategy.isBackupCopySupported()
                || storageProviderStrategies.stream().anyMatch(DiskAttachmentExportStrategy::isBackupCopySupported);
    }

    private DiskAttachmentExportStrategy resolveMergeStrategy(BackupFile fullBackupFile, BackupFile incrementalBackupFile) {
        UnderlyingStorageType fullType = fullBackupFile.getUnderlyingStorageType();
        UnderlyingStorageType incrementalType = incrementalBackupFile.getUnderlyingStorageType();
        // Enum identity also handles null: a full file stamped with a provider type and an
        // incremental file left unstamped (null) throw, while two null types pass.
        if (fullType != incrementalType) {
            throw new IllegalStateException(
                    "Mixed backup strategies detected for disk. Full backup storage type: %s, incremental backup storage type: %s"
                            .formatted(fullType, incrementalType));
        }

        // Returns the first provider whose type equals the stamp, so list order decides between
        // duplicates. When none matches, including an unstamped pair, it uses baseStrategy.
        return storageProviderStrategies.stream()
                .filter(strategy -> strategy.underlyingStorageType() == fullType)
                .map(DiskAttachmentExportStrategy.class::cast)
                .findFirst()
                .orElse(baseStrategy);
    }

    private void markUnderlyingStorageTypeIfNeeded(DiskAttachmentExportStrategy strategy, List<BackupFile> backupFiles) {
        // Only storage-provider strategies stamp, only disk files are stamped, and a stamp set
        // earlier by the strategy is never overwritten.
        if (strategy instanceof OpenstackStorageProviderDiskExportStrategy storageProviderStrategy) {
            backupFiles.stream()
                    .filter(BackupFile::isDisk)
                    .filter(backupFile -> backupFile.getUnderlyingStorageType() == null)
                    .forEach(backupFile -> backupFile.setUnderlyingStorageType(storageProviderStrategy.underlyingStorageType()));
        }
    }
}
