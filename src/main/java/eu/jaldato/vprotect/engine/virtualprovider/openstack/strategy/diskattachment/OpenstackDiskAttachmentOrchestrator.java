/*
 * Drives backup and restore for OpenStack instances by attaching volumes to a proxy VM. Full and
 * incremental exports go to export services built new on each call from the current API factory,
 * the task, the toggle client and the transfer API held at that moment; readiness checks, file
 * restore and merging go to an exporter that is also rebuilt per call. Snapshots are taken and
 * removed through the injected snapshot operations, and a taken one is also stored on its backup.
 * setTransferApi swaps the transfer API, and the next export or exporter built picks up the new
 * one. importFull restores volumes through Cinder importers and records the new instance id.
 */
package eu.jaldato.vprotect.engine.virtualprovider.openstack.strategy.diskattachment;

import eu.jaldato.vprotect.engine.api.domain.Backup;
import eu.jaldato.vprotect.engine.api.domain.BackupFile;
import eu.jaldato.vprotect.engine.api.domain.ProtectedEntitySnapshot;
import eu.jaldato.vprotect.engine.api.domain.Task;
import eu.jaldato.vprotect.engine.api.domain.protectedentities.VirtualMachine;
import eu.jaldato.vprotect.engine.api.enums.BackupType;
import eu.jaldato.vprotect.engine.backupprovider.filesystem.FileSystemProgressMonitor;
import eu.jaldato.vprotect.engine.datatransfer.destination.EngineTransferApi;
import eu.jaldato.vprotect.engine.task.domain.RestoredBackupFile;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.modularized.OpenstackClientFactory;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.modularized.OpenstackConnectorProvider;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.modularized.OpenstackInfra;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.model.OpenstackProject;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.task.OpenstackRestoreTaskOperations;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model.OpenstackHypervisorManagerConfig;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.restore.OpenstackRestoreFiles;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.restore.instance.OpenstackInstanceRestore;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.restore.model.OpenstackRestoredNetwork;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.restore.post.sync.OpenstackPostRestoreInventory;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.FullDiskAttachmentExportService;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.IncrementalDiskAttachmentExportService;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.domain.InstanceBackup;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.volume.AttachedVolumeExporter;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.volume.OpenstackDiskAttachmentExporterFactory;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.strategy.ConnectedOpenStackExportImportStrategy;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.strategy.OpenstackDiskSynchronizer;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.strategy.OpenstackSnapshotOperations;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.strategy.composition.CinderVolumeImporterFactory;
import eu.jaldato.vprotect.featuretoggle.client.usecase.ToggleClient;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

/**
 * Export and import by attaching volumes to the proxy VM (plain and changed-block-tracking modes).
 */
public class OpenstackDiskAttachmentOrchestrator extends ConnectedOpenStackExportImportStrategy {
    /**
     * Takes the snapshot in createSnapshotOnHv, removes it in removeSnapshotOnHv, and is handed to
     * the incremental export service.
     */
    private final OpenstackSnapshotOperations snapshotOperations;
    /**
     * Its settings are read again for every export service, exporter and importer built.
     */
    private final OpenstackHypervisorManagerConfig hypervisorConfig;
    private final ToggleClient toggleClient;
    /**
     * Not final because setTransferApi replaces it; both exports call isSupported on it, so it
     * must be set before an export runs.
     */
    private EngineTransferApi transferApi;

    private OpenstackDiskAttachmentOrchestrator(OpenstackSnapshotOperations snapshotOperations,
                                                OpenstackDiskSynchronizer diskSynchronizer,
                                                OpenstackHypervisorManagerConfig hypervisorConfig,
                                                Task task,
                                                OpenstackConnectorProvider connector,
                                                ToggleClient toggleClient,
                                                OpenstackClientFactory clientRegistry,
                                                OpenstackInfra infra,
                                                EngineTransferApi transferApi) {
        // Disk sync, task, connector, client registry and infra go to the shared connected base,
        // which also reads the API factory from the registry on each call.
        super(diskSynchronizer, task, connector, clientRegistry, infra);
        this.snapshotOperations = snapshotOperations;
        this.hypervisorConfig = hypervisorConfig;
        this.toggleClient = toggleClient;
        this.transferApi = transferApi;
    }

    /**
     * taskProject is not needed: the connector and client registry are already scoped.
     */
    public static OpenstackDiskAttachmentOrchestrator withConnectToOpenstack(OpenstackSnapshotOperations snapshotOperations,
                                                                             OpenstackDiskSynchronizer diskSynchronizer,
                                                                             OpenstackHypervisorManagerConfig hypervisorConfig,
                                                                             Task task,
                                                                             OpenstackProject taskProject,
                                                                             OpenstackConnectorProvider connector,
                                                                             ToggleClient toggleClient,
                                                                             OpenstackClientFactory clientRegistry,
                                                                             OpenstackInfra infra,
                                                                             EngineTransferApi transferApi) {
        return new OpenstackDiskAttachmentOrchestrator(snapshotOperations, diskSynchronizer, hypervisorConfig, task,
                connector, toggleClient, clientRegistry, infra, transferApi);
    }

    @Override
    public void setTransferApi(EngineTransferApi transferApi) {
        // Only reaches services and exporters built after this call; ones already built keep the
        // reference they were given.
        this.transferApi = transferApi;
    }

    @Override
    @SneakyThrows
    public List<BackupFile> exportIncremental(VirtualMachine vm, Backup backup, ProtectedEntitySnapshot parentSnapshot, InstanceBackup instanceBackup) {
        // Records on the instance backup whether the current transfer API is supported before the
        // export service is built.
        instanceBackup.resolveTransferSupport(transferApi.isSupported());
        // A new service per call, given a new exporter, so the current client and transfer API are
        // used; @SneakyThrows lets checked exceptions from the export pass without a throws
        // clause.
        return new IncrementalDiskAttachmentExportService(apiFactory(), snapshotOperations, task, exporter(), toggleClient)
                .export(vm, backup, parentSnapshot, instanceBackup);
    }

    /**
     * The snapshot is also kept on the backup; its uuid is returned.
     */
    @Override
    public String createSnapshotOnHv(VirtualMachine vm, Backup backup) {
        // Stores the snapshot on the backup before returning, so the backup carries the same
        // snapshot whose uuid is returned.
        ProtectedEntitySnapshot snapshot = snapshotOperations.create(vm, backup);
        backup.setSnapshot(snapshot);
        return snapshot.getUuid();
    }

    @Override
    public boolean isReadyForIncremental(VirtualMachine vm, Backup currentBackup, Backup parentBackup) {
        // Decided by a freshly built exporter from the task and the parent backup.
        return exporter().isReadyForIncremental(task, parentBackup);
    }

    @Override
    public List<BackupFile> exportFullDisks(VirtualMachine vm, ProtectedEntitySnapshot snapshot, InstanceBackup instanceBackup) {
        // Same transfer-support step as the incremental path, before the full export service is
        // built with the scoped connector and client registry.
        instanceBackup.resolveTransferSupport(transferApi.isSupported());
        return new FullDiskAttachmentExportService(apiFactory(), task, connector, clientRegistry, toggleClient, infra,
                hypervisorConfig.getSettings(), transferApi).exportDisks(vm, snapshot, instanceBackup);
    }

    @Override
    public void removeSnapshotOnHv(ProtectedEntitySnapshot snapshot) {
        // Passes null where create received the backup.
        snapshotOperations.remove(snapshot, null);
    }

    @Override
    public OpenstackPostRestoreInventory importFull(BackupType backupType, List<RestoredBackupFile> restoredBackupFiles, OpenstackRestoreFiles restorePaths,
                                                    FileSystemProgressMonitor fileSystemProgressMonitor, List<OpenstackRestoredNetwork> allocatedResources,
                                                    OpenstackRestoreTaskOperations taskOperations) {
        // Disks only: no Glance image is restored, so no image importer is given.
        var importer = CinderVolumeImporterFactory.createForDiskAttachement(apiFactory(), taskOperations, null,
                fileSystemProgressMonitor, toggleClient, clientRegistry, infra, hypervisorConfig.getSettings());
        // Hands both importers, the server API, the allocated networks and the task operations to
        // the instance restore, which returns the inventory of what it created.
        OpenstackPostRestoreInventory inventory = OpenstackInstanceRestore.restore(restoredBackupFiles, importer,
                CinderVolumeImporterFactory.createDiskAttachmentImporterAfterInstanceCreation(), connector.server(),
                allocatedResources, taskOperations);
        // Stores the new instance id in the inherited restoredVmId field before returning the
        // inventory.
        restoredVmId = inventory.instanceId();
        return inventory;
    }

    @Override
    public boolean isProxyVmRequired(Backup backup) {
        // Every backup needs the proxy VM, since volumes are read by attaching them to it.
        return true;
    }

    @Override
    public boolean isSnapshotMgmtSupported() {
        // Snapshots are handled through createSnapshotOnHv and removeSnapshotOnHv above.
        return true;
    }

    @Override
    public void restoreRequiredFiles(Backup parentBackup, Backup currentBackup, VirtualMachine protectedEntity) {
        // Handed to a freshly built exporter using the transfer API held now.
        exporter().restoreRequiredFiles(parentBackup, currentBackup, protectedEntity);
    }

    @Override
    public void mergeFiles(BackupFile parentFile, BackupFile currentFile, Map<String, String> options) throws IOException {
        // Merging a parent and a current file is done by a new exporter; an IOException from it
        // reaches the caller unchanged.
        exporter().mergeFiles(parentFile, currentFile, options);
    }

    /**
     * Built per call with the transfer API held now; the export mode is read from the task.
     */
    private AttachedVolumeExporter exporter() {
        // The factory receives the transfer API held at the moment of this call, so a later
        // setTransferApi only reaches exporters built afterwards.
        return OpenstackDiskAttachmentExporterFactory.create(apiFactory(), task, toggleClient, clientRegistry, infra,
                hypervisorConfig.getSettings(), transferApi);
    }
}
