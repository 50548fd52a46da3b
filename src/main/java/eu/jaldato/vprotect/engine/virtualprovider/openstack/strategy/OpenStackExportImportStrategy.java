/*
 * Defines the common contract for OpenStack backup and restore strategies: listing VMs and disks,
 * creating and removing hypervisor snapshots, exporting full or incremental disk data, importing a
 * backup into a new instance, and cleanup. Subclasses must implement the abstract operations. The
 * remaining capability checks and hooks have fixed defaults: they return false, return true, or do
 * nothing until a subclass overrides them. The snapshot-existence check drives the
 * incremental-prerequisite check. The restored VM id is kept in a protected field so callers can
 * read it after an import.
 */
package eu.jaldato.vprotect.engine.virtualprovider.openstack.strategy;

import eu.jaldato.vprotect.engine.api.domain.Backup;
import eu.jaldato.vprotect.engine.api.domain.BackupFile;
import eu.jaldato.vprotect.engine.api.domain.ProtectedEntitySnapshot;
import eu.jaldato.vprotect.engine.api.domain.protectedentities.ProtectedEntity;
import eu.jaldato.vprotect.engine.api.domain.protectedentities.VirtualMachine;
import eu.jaldato.vprotect.engine.api.dto.NameAndGuid;
import eu.jaldato.vprotect.engine.api.enums.BackupType;
import eu.jaldato.vprotect.engine.api.enums.TaskType;
import eu.jaldato.vprotect.engine.backupprovider.filesystem.FileSystemProgressMonitor;
import eu.jaldato.vprotect.engine.datatransfer.destination.EngineTransferApi;
import eu.jaldato.vprotect.engine.task.domain.RestoredBackupFile;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.model.OpenstackAuthenticationDomain;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.model.OpenstackVirtualMachineDisk;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.task.OpenstackRestoreTaskOperations;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.inventorysync.newinventory.virtualmachine.OpenstackVirtualMachineInventoryRecord;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.restore.OpenstackRestoreFiles;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.restore.model.OpenstackRestoredNetwork;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.restore.post.sync.OpenstackPostRestoreInventory;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.domain.InstanceBackup;
import lombok.Getter;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public abstract class OpenStackExportImportStrategy {

    @Getter
    protected String restoredVmId;

    /**
     * The default ignores the argument. A transfer API takes effect only in subclasses that
     * override this method.
     */
    public void setTransferApi(EngineTransferApi transferApi){}

    public abstract Map<String, Map<String, OpenstackVirtualMachineDisk>> listVmDisks(Map<String, NameAndGuid> vmNameAndGuids, OpenstackAuthenticationDomain authDomain);

    public abstract List<BackupFile> exportIncremental(VirtualMachine vm, Backup backup, ProtectedEntitySnapshot parentSnapshot, InstanceBackup instanceBackup);

    public abstract String createSnapshotOnHv(VirtualMachine vm, Backup backup);

    /**
     * A false default means the strategy does not report support for checking whether a snapshot
     * was removed. Subclasses opt in by overriding.
     */
    public boolean isSnapshotRemovalCheckSupported(){
        return false;
    }

    /**
     * The default of false means no strategy reports itself ready for an incremental backup unless
     * it overrides this method.
     */
    public boolean isReadyForIncremental(VirtualMachine vm, Backup currentBackup, Backup parentBackup){
        return false;
    }

    public abstract List<BackupFile> exportFullDisks(VirtualMachine vm, ProtectedEntitySnapshot snapshot, InstanceBackup instanceBackup);

    public abstract void removeSnapshotOnHv(ProtectedEntitySnapshot snapshot);

    public abstract OpenstackPostRestoreInventory importFull(BackupType backupType, List<RestoredBackupFile> restoredBackupFiles, OpenstackRestoreFiles restorePaths,
                                                             FileSystemProgressMonitor fileSystemProgressMonitor, List<OpenstackRestoredNetwork> allocatedResources,
                                                             OpenstackRestoreTaskOperations taskOperations);

    public abstract boolean isProxyVmRequired(Backup backup);

    public abstract boolean startProtectedEntity(ProtectedEntity protectedEntity);

    public abstract List<OpenstackVirtualMachineInventoryRecord> listVMs(OpenstackAuthenticationDomain domain);

    public abstract void syncDisks(VirtualMachine vm);

    /**
     * The default assumes the snapshot is present. hasSnapshotsRequiredForIncremental delegates
     * here, so overriding this method alone also changes that answer.
     */
    public boolean snapshotExists(ProtectedEntitySnapshot snapshot){
        return true;
    }

    public abstract boolean isSnapshotMgmtSupported();

    /**
     * The default reports that no backup artifacts are present on the VM.
     */
    public boolean backupArtifactsPresent(VirtualMachine vm) {
        return false;
    }

    /**
     * Empty by default. Only subclasses that override it remove anything.
     */
    public void removeCephDiskSnapshots(VirtualMachine vm) { }

    public void removeAllocatedResource(String restoredResource){}

    /**
     * Returns true for every task type except the five listed. For example, MOUNT gives false and
     * BACKUP gives true. A null taskType passes all five != checks and also gives true.
     */
    protected static boolean isConnectionRequired(TaskType taskType) {
        return taskType != TaskType.BACKUP_CLEANUP
                && taskType != TaskType.MOUNT
                && taskType != TaskType.UNMOUNT
                && taskType != TaskType.BACKUP_DESTINATION_SYNC
                && taskType != TaskType.DELETE;
    }

    /**
     * Empty by default, so the base class restores nothing before an incremental backup.
     */
    public void restoreRequiredFiles(Backup parentBackup, Backup currentBackup, VirtualMachine protectedEntity){}

    public abstract void mergeFiles(BackupFile parentFile, BackupFile currentFile, Map<String, String> options) throws IOException;

    public abstract boolean isIncSnapRequired(ProtectedEntity protectedEntity);

    public abstract void removeLeftover(VirtualMachine vm);

    /**
     * Both this method and snapshotExists have defaults, and with neither overridden the result is
     * true.
     */
    public boolean hasSnapshotsRequiredForIncremental(ProtectedEntitySnapshot snapshot){
        return snapshotExists(snapshot);
    }
}
