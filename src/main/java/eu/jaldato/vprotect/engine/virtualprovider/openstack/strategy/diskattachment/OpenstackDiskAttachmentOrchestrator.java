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
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.restore.model.OpenstackRestoredNetwork;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.restore.post.sync.OpenstackPostRestoreInventory;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.domain.InstanceBackup;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.strategy.OpenStackExportImportStrategy;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.strategy.OpenstackDiskSynchronizer;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.strategy.OpenstackSnapshotOperations;
import eu.jaldato.vprotect.featuretoggle.client.usecase.ToggleClient;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Export and import by attaching volumes to the proxy VM (plain and changed-block-tracking modes).
 */
public class OpenstackDiskAttachmentOrchestrator extends OpenStackExportImportStrategy {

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
        return new OpenstackDiskAttachmentOrchestrator();
    }

    @Override
    public Map<String, Map<String, OpenstackVirtualMachineDisk>> listVmDisks(Map<String, NameAndGuid> vmNameAndGuids, OpenstackAuthenticationDomain authDomain) {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public List<BackupFile> exportIncremental(VirtualMachine vm, Backup backup, ProtectedEntitySnapshot parentSnapshot, InstanceBackup instanceBackup) {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public String createSnapshotOnHv(VirtualMachine vm, Backup backup) {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public List<BackupFile> exportFullDisks(VirtualMachine vm, ProtectedEntitySnapshot snapshot, InstanceBackup instanceBackup) {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public void removeSnapshotOnHv(ProtectedEntitySnapshot snapshot) {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public OpenstackPostRestoreInventory importFull(BackupType backupType, List<RestoredBackupFile> restoredBackupFiles, OpenstackRestoreFiles restorePaths,
                                                    FileSystemProgressMonitor fileSystemProgressMonitor, List<OpenstackRestoredNetwork> allocatedResources,
                                                    OpenstackRestoreTaskOperations taskOperations) {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public boolean isProxyVmRequired(Backup backup) {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public boolean startProtectedEntity(ProtectedEntity protectedEntity) {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public List<OpenstackVirtualMachineInventoryRecord> listVMs(OpenstackAuthenticationDomain domain) {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public void syncDisks(VirtualMachine vm) {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public boolean isSnapshotMgmtSupported() {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public void mergeFiles(BackupFile parentFile, BackupFile currentFile, Map<String, String> options) throws IOException {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public boolean isIncSnapRequired(ProtectedEntity protectedEntity) {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public void removeLeftover(VirtualMachine vm) {
        throw new UnsupportedOperationException("TODO");
    }
}
