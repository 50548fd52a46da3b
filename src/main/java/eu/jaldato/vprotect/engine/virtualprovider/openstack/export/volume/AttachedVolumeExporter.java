/*
 * Exports one OpenStack volume by attaching it to the proxy VM, waiting for its block device, and
 * handing the device path to the strategy router in full or incremental mode. The choice between
 * the transfer API and the legacy path rests only on whether the instance's transfer decision is
 * direct. In transfer API mode, a NetBackup V2 flag is derived from the task's backup destination
 * and passed along. Excluded disks are never attached: they produce a zero-size placeholder,
 * either sent through the transfer API or written as an empty local file. Incremental readiness,
 * restoring required files and merging are delegated straight to the router.
 */
package eu.jaldato.vprotect.engine.virtualprovider.openstack.export.volume;

import eu.jaldato.vprotect.datatransfer.api.TransferRequests;
import eu.jaldato.vprotect.datatransfer.request.TransferRequest;
import eu.jaldato.vprotect.engine.api.domain.Backup;
import eu.jaldato.vprotect.engine.api.domain.BackupFile;
import eu.jaldato.vprotect.engine.api.domain.Task;
import eu.jaldato.vprotect.engine.api.domain.protectedentities.VirtualMachine;
import eu.jaldato.vprotect.engine.api.dto.NameAndGuid;
import eu.jaldato.vprotect.engine.api.enums.BackupDestinationType;
import eu.jaldato.vprotect.engine.datatransfer.destination.EngineTransferApi;
import eu.jaldato.vprotect.engine.util.FileUtil;
import eu.jaldato.vprotect.engine.util.ProxyVmUtils;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.OpenstackBackupDestinationRepository;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.model.OpenstackBackupDestination;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.model.OpenstackVirtualMachineDisk;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.BackupArtifactMapper;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.domain.BackupArtifact;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.domain.Disk;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.domain.InstanceBackup;
import eu.jaldato.vprotect.featuretoggle.client.usecase.ToggleClient;

import featuretoggle.FeatureToggleDefinitions;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.SneakyThrows;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Stateful per task: it holds one task and one replaceable transfer API that every export made
 * through this instance shares.
 */
public class AttachedVolumeExporter {

    private static final Logger log = LogManager.getLogger(AttachedVolumeExporter.class);
    /**
     * Used only by exportExcludedDisk and exportFullWithTransferApi. Request-based exports use
     * request.task() instead.
     */
    private final Task task;
    private final ToggleClient toggleClient;
    /**
     * Not final because setTransferApi can swap it. The constructor and the setter both reject
     * null, and every later transfer API export uses the current value.
     */
    private EngineTransferApi taskTransferApi;

    /**
     * Chosen per instance by transferMode: TRANSFER_API when the instance's transfer decision is
     * direct, LEGACY otherwise.
     */
    private enum DiskExportTransferMode {
        TRANSFER_API,
        LEGACY
    }

    private final OpenstackBackupDestinationRepository backupDestinationRepository;
    private final DiskExportStrategyRouter strategyRouter;
    private final OpenstackVolumeAttacher volumeAttacher;

    AttachedVolumeExporter(
            DiskExportStrategyRouter strategyRouter,
            Task task,
            EngineTransferApi taskTransferApi,
            OpenstackBackupDestinationRepository backupDestinationRepository,
            OpenstackVolumeAttacher volumeAttacher,
            ToggleClient toggleClient
    ) {
        this.strategyRouter = strategyRouter;
        this.task = task;
        this.toggleClient = Objects.requireNonNull(toggleClient, "toggleClient cannot be null");
        this.taskTransferApi = Objects.requireNonNull(taskTransferApi, "transferApi cannot be null");
        this.backupDestinationRepository = backupDestinationRepository;
        this.volumeAttacher = volumeAttacher;
    }

    public void setTransferApi(EngineTransferApi transferApi) {
        this.taskTransferApi = Objects.requireNonNull(transferApi, "transferApi cannot be null");
    }

    public List<BackupFile> export(AttachedVolumeExportRequest request) {
        String nodeGuid = request.instance().hypervisorManagerGuid();
        // Try-with-resources closes the attachment when the block exits, including when the export
        // throws, so a failed export does not leave the volume attached.
        try (var attached = volumeAttacher.attach(nodeGuid, request.sourceVolumeUuid(), request.virtualMachine())) {
            String targetPath = attached.devicePath();
            // The device must exist before any strategy reads from targetPath.
            ProxyVmUtils.waitForDevice(targetPath, true);
            // This is a switch expression over the enum, so adding an ExportMode value requires a
            // new case here before the code compiles.
            List<BackupFile> backupFiles = switch (request.mode()) {
                case FULL -> exportFull(request, targetPath);
                case INCREMENTAL -> exportIncremental(request, targetPath);
            };
            // The changed-block strategy knows only the disk's uuid; its files name the disk here.
            backupFiles.stream().filter(file -> file.getVmDisk() == null)
                    .forEach(file -> file.setVmDisk(new NameAndGuid(request.disk().getGuid(), request.disk().getName())));
            // Every returned file now has a vmDisk. Files that already had one keep it.
            return backupFiles;
        }
    }

    private List<BackupFile> exportFull(AttachedVolumeExportRequest request, String targetPath) {
        // The transfer API path passes the whole request. The legacy path unpacks the fields so
        // the router can resolve a strategy from the instance id and disk uuid.
        return switch (transferMode(request.task(), request.instance())) {
            case TRANSFER_API -> strategyRouter.exportFullWithTransferApi(
                    request, targetPath, requireTaskTransferApi(),
                    isNetBackupV2Destination(request.task()));
            // Unlike the legacy incremental call, the legacy full call also passes the task.
            case LEGACY -> strategyRouter.exportDiskFull(
                    request.instance().instanceId(),
                    request.virtualMachine(),
                    request.disk().getUuid(),
                    targetPath,
                    request.progressMonitor(),
                    request.previousSnapshot(),
                    request.currentSnapshot(),
                    request.task()
            );
        };
    }

    /**
     * Lets checked exceptions from the transfer or from file creation propagate without a throws
     * clause.
     */
    @SneakyThrows
    public List<BackupFile> exportExcludedDisk(Disk disk, InstanceBackup instance) {
        log.info("Excluding volume {} [{}]", disk.name(), disk.uuid());
        BackupArtifact artifact = disk.excludedArtifact();
        BackupFile backupFile = BackupArtifactMapper.toBackupFile(artifact);
        // Uses the exporter's own task field. The decision itself depends only on the instance's
        // transfer decision.
        if (shouldUseTransferApiForDiskAttachment(task, instance)) {
            // The placeholder is named by the last element of the artifact path only, so the
            // directory part never reaches the transfer request.
            TransferRequest request = TransferRequests.excludedDisk(disk.uuid(), Path.of(artifact.path()).getFileName().toString());
            // prepare returns the file to use from here on. Reassigning it means the transferred
            // object and the returned object are the same one.
            backupFile = taskTransferApi.prepare(backupFile);
            taskTransferApi.transferOrThrow("Excluded disk", request, backupFile);

            // Excluded disk is a placeholder and does not have size
            backupFile.setSize(0L);
        } else {
            // The feature toggle only selects which helper creates the empty placeholder at the
            // artifact path. Either way the file ends up empty.
            if (toggleClient.isEnabled(FeatureToggleDefinitions.NIO_MIGRATION)) {
                FileUtil.createEmptyFilePath(artifact.path());
            } else {
                FileUtil.createEmptyFile(artifact.path());
            }
        }
        return List.of(backupFile);
    }

    private List<BackupFile> exportIncremental(AttachedVolumeExportRequest request, String devicePath) {
        return switch (transferMode(request.task(), request.instance())) {
            case TRANSFER_API -> strategyRouter.exportIncrementalWithTransferApi(
                    request, devicePath, requireTaskTransferApi(),
                    isNetBackupV2Destination(request.task()));
            case LEGACY -> strategyRouter.exportDiskIncremental(
                    request.instance().instanceId(),
                    request.virtualMachine(),
                    request.disk().getUuid(),
                    devicePath,
                    request.progressMonitor(),
                    request.previousSnapshot(),
                    request.currentSnapshot()
            );
        };
    }


    /**
     * Delegates to the router, which uses whatever readiness predicate it was built with.
     */
    public boolean isReadyForIncremental(Task task, Backup parentBackup) {
        return strategyRouter.isReadyForIncremental(task, parentBackup);
    }

    /**
     * The router always sends restores to its base strategy.
     */
    public void restoreRequiredFiles(Backup parentBackup, Backup currentBackup, VirtualMachine protectedEntity) {
        strategyRouter.restoreRequiredFiles(parentBackup, currentBackup, protectedEntity);
    }

    /**
     * The router selects the merge strategy from the storage type stamped on the two files.
     */
    public void mergeFiles(BackupFile fullBackupFile, BackupFile incrementalBackupFile, Map<String, String> restoredFiles) throws IOException {
        strategyRouter.mergeFiles(fullBackupFile, incrementalBackupFile, restoredFiles);
    }

    /**
     * The task argument is not read. The result depends solely on
     * instance.transferDecision().isDirect().
     */
    boolean shouldUseTransferApiForDiskAttachment(Task task, InstanceBackup instance) {
        return instance.transferDecision().isDirect();
    }

    private DiskExportTransferMode transferMode(Task task, InstanceBackup instance) {
        return shouldUseTransferApiForDiskAttachment(task, instance)
                ? DiskExportTransferMode.TRANSFER_API
                : DiskExportTransferMode.LEGACY;
    }

    /**
     * Exports an already-available path without attaching anything. The request uses the disk's
     * own uuid as the source volume, a null progress monitor and a null current snapshot, so only
     * strategies that tolerate those nulls can be used.
     */
    List<BackupFile> exportFullWithTransferApi(InstanceBackup instance, VirtualMachine vm,
                                               OpenstackVirtualMachineDisk vmDisk, String diskPath) {
        AttachedVolumeExportRequest request = AttachedVolumeExportRequest.full(
                instance, vm, task, vmDisk, vmDisk.getUuid(), null, null
        );
        return strategyRouter.exportFullWithTransferApi(request, diskPath, requireTaskTransferApi(), isNetBackupV2Destination(task));
    }

    /**
     * Returns the field as is. It cannot be null because the constructor and the setter both
     * enforce that.
     */
    private EngineTransferApi requireTaskTransferApi() {
        return taskTransferApi;
    }

    /**
     * Returns false when the task has no destination, or when the repository returns nothing for
     * its guid. Otherwise it compares the stored destination's type with NETBACKUP_V2.
     */
    private boolean isNetBackupV2Destination(Task task) {
        if (task.getBackupDestination() == null) {
            return false;
        }
        OpenstackBackupDestination backupDestination = backupDestinationRepository.get(task.getBackupDestination().getGuid());
        return backupDestination != null
                && BackupDestinationType.NETBACKUP_V2.equals(backupDestination.getType());
    }
}
