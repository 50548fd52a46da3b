package eu.jaldato.vprotect.engine.virtualprovider.openstack.strategy.diskattachment;

import eu.jaldato.vprotect.engine.api.domain.Backup;
import eu.jaldato.vprotect.engine.api.domain.BackupFile;
import eu.jaldato.vprotect.engine.api.domain.ProtectedEntitySnapshot;
import eu.jaldato.vprotect.engine.api.domain.Task;
import eu.jaldato.vprotect.engine.api.domain.protectedentities.ProtectedEntity;
import eu.jaldato.vprotect.engine.api.domain.protectedentities.VirtualMachine;
import eu.jaldato.vprotect.engine.api.dto.NameAndGuid;
import eu.jaldato.vprotect.engine.api.enums.BackupType;
import eu.jaldato.vprotect.engine.backupprovider.filesystem.FileSystemProgressMonitor;
import eu.jaldato.vprotect.engine.datatransfer.destination.EngineTransferApi;
import eu.jaldato.vprotect.engine.task.domain.RestoredBackupFile;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.factory.OpenStackApiFactory;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.modularized.OpenstackClientFactory;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.modularized.OpenstackConnectorProvider;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.modularized.OpenstackInfra;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.model.OpenstackAuthenticationDomain;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.model.OpenstackProject;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.model.OpenstackVirtualMachineDisk;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.task.OpenstackRestoreTaskOperations;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.inventorysync.newinventory.virtualmachine.OpenstackVirtualMachineInventoryRecord;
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
import eu.jaldato.vprotect.engine.virtualprovider.openstack.strategy.OpenStackExportImportStrategy;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.strategy.OpenstackDiskSynchronizer;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.strategy.OpenstackSnapshotOperations;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.strategy.composition.CinderVolumeImporterFactory;
import eu.jaldato.vprotect.featuretoggle.client.usecase.ToggleClient;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

/**
 * Export and import by attaching volumes to the proxy VM (plain and changed-block-tracking modes).
 * The cloud APIs are taken from the client registry on each call, so a rescoped client is used.
 */
public class OpenstackDiskAttachmentOrchestrator extends OpenStackExportImportStrategy {
    private final OpenstackSnapshotOperations snapshotOperations;
    private final OpenstackDiskSynchronizer diskSynchronizer;
    private final OpenstackHypervisorManagerConfig hypervisorConfig;
    private final Task task;
    private final OpenstackConnectorProvider connector;
    private final ToggleClient toggleClient;
    private final OpenstackClientFactory clientRegistry;
    private final OpenstackInfra infra;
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
        this.snapshotOperations = snapshotOperations;
        this.diskSynchronizer = diskSynchronizer;
        this.hypervisorConfig = hypervisorConfig;
        this.task = task;
        this.connector = connector;
        this.toggleClient = toggleClient;
        this.clientRegistry = clientRegistry;
        this.infra = infra;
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
        this.transferApi = transferApi;
    }

    @Override
    public Map<String, Map<String, OpenstackVirtualMachineDisk>> listVmDisks(Map<String, NameAndGuid> vmNameAndGuids, OpenstackAuthenticationDomain authDomain) {
        var volumeApi = apiFactory().createVolumeApi();
        Map<String, Map<String, OpenstackVirtualMachineDisk>> disksByVm = new LinkedHashMap<>();
        vmNameAndGuids.forEach((vmUuid, vm) -> disksByVm.put(vmUuid, volumeApi.fetchVmDisks(vmUuid, vm.getGuid()).stream()
                .collect(Collectors.toMap(OpenstackVirtualMachineDisk::getUuid, Function.identity(), (first, second) -> first, LinkedHashMap::new))));
        return disksByVm;
    }

    @Override
    @SneakyThrows
    public List<BackupFile> exportIncremental(VirtualMachine vm, Backup backup, ProtectedEntitySnapshot parentSnapshot, InstanceBackup instanceBackup) {
        instanceBackup.resolveTransferSupport(transferApi.isSupported());
        return new IncrementalDiskAttachmentExportService(apiFactory(), snapshotOperations, task, exporter(), toggleClient)
                .export(vm, backup, parentSnapshot, instanceBackup);
    }

    /**
     * The snapshot is also kept on the backup; its uuid is returned.
     */
    @Override
    public String createSnapshotOnHv(VirtualMachine vm, Backup backup) {
        ProtectedEntitySnapshot snapshot = snapshotOperations.create(vm, backup);
        backup.setSnapshot(snapshot);
        return snapshot.getUuid();
    }

    @Override
    public boolean isReadyForIncremental(VirtualMachine vm, Backup currentBackup, Backup parentBackup) {
        return exporter().isReadyForIncremental(task, parentBackup);
    }

    @Override
    public List<BackupFile> exportFullDisks(VirtualMachine vm, ProtectedEntitySnapshot snapshot, InstanceBackup instanceBackup) {
        instanceBackup.resolveTransferSupport(transferApi.isSupported());
        return new FullDiskAttachmentExportService(apiFactory(), task, connector, clientRegistry, toggleClient, infra,
                hypervisorConfig.getSettings(), transferApi).exportDisks(vm, snapshot, instanceBackup);
    }

    @Override
    public void removeSnapshotOnHv(ProtectedEntitySnapshot snapshot) {
        snapshotOperations.remove(snapshot, null);
    }

    @Override
    public OpenstackPostRestoreInventory importFull(BackupType backupType, List<RestoredBackupFile> restoredBackupFiles, OpenstackRestoreFiles restorePaths,
                                                    FileSystemProgressMonitor fileSystemProgressMonitor, List<OpenstackRestoredNetwork> allocatedResources,
                                                    OpenstackRestoreTaskOperations taskOperations) {
        // Disks only: no Glance image is restored, so no image importer is given.
        var importer = CinderVolumeImporterFactory.createForDiskAttachement(apiFactory(), taskOperations, null,
                fileSystemProgressMonitor, toggleClient, clientRegistry, infra, hypervisorConfig.getSettings());
        OpenstackPostRestoreInventory inventory = OpenstackInstanceRestore.restore(restoredBackupFiles, importer,
                CinderVolumeImporterFactory.createDiskAttachmentImporterAfterInstanceCreation(), connector.server(),
                allocatedResources, taskOperations);
        restoredVmId = inventory.instanceId();
        return inventory;
    }

    @Override
    public boolean isProxyVmRequired(Backup backup) {
        return true;
    }

    @Override
    public boolean startProtectedEntity(ProtectedEntity protectedEntity) {
        return connector.server().start(protectedEntity.getUuid()).success();
    }

    @Override
    public List<OpenstackVirtualMachineInventoryRecord> listVMs(OpenstackAuthenticationDomain domain) {
        return connector.server().listAll().stream()
                .map(vm -> new OpenstackVirtualMachineInventoryRecord(vm.getExternalId(), vm.getName(), vm.getProjectExternalId()))
                .toList();
    }

    @Override
    public void syncDisks(VirtualMachine vm) {
        diskSynchronizer.sync(vm, apiFactory().createVolumeApi().fetchVmDisks(vm.getUuid(), vm.getGuid()));
    }

    @Override
    public boolean isSnapshotMgmtSupported() {
        return true;
    }

    @Override
    public void restoreRequiredFiles(Backup parentBackup, Backup currentBackup, VirtualMachine protectedEntity) {
        exporter().restoreRequiredFiles(parentBackup, currentBackup, protectedEntity);
    }

    @Override
    public void mergeFiles(BackupFile parentFile, BackupFile currentFile, Map<String, String> options) throws IOException {
        exporter().mergeFiles(parentFile, currentFile, options);
    }

    /**
     * The incremental export takes its new snapshot itself, so none is taken before it.
     */
    @Override
    public boolean isIncSnapRequired(ProtectedEntity protectedEntity) {
        return false;
    }

    /**
     * An export leaves nothing behind: volumes made from snapshots are removed when their manager
     * closes, attachments when the exporter closes them, and a failed increment's snapshot by the
     * incremental export itself.
     */
    @Override
    public void removeLeftover(VirtualMachine vm) {
    }

    private OpenStackApiFactory apiFactory() {
        return clientRegistry.apiFactory();
    }

    /**
     * Built per call with the transfer API held now; the export mode is read from the task.
     */
    private AttachedVolumeExporter exporter() {
        return OpenstackDiskAttachmentExporterFactory.create(apiFactory(), task, toggleClient, clientRegistry, infra,
                hypervisorConfig.getSettings(), transferApi);
    }
}
