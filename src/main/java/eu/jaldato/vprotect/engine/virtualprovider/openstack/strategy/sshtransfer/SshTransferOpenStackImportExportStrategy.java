/*
 * Backs up and restores OpenStack instances by copying whole volume files over SSH to and from the
 * hypervisor the instance runs on. Export finds that hypervisor through the server API's
 * hypervisor hostname and lists the instance's disks through the volume API. It then downloads
 * each non-excluded volume file into the disk's raw artifact path, reporting progress against the
 * disks' total size. Import hands the restored files to OpenstackInstanceRestore with one importer
 * for the volumes and one for the step after the instance is created. Snapshot calls do nothing or
 * return no id, and the incremental and merge calls throw.
 */
package eu.jaldato.vprotect.engine.virtualprovider.openstack.strategy.sshtransfer;

import eu.jaldato.vprotect.engine.api.domain.Backup;
import eu.jaldato.vprotect.engine.api.domain.BackupFile;
import eu.jaldato.vprotect.engine.api.domain.ProtectedEntitySnapshot;
import eu.jaldato.vprotect.engine.api.domain.Task;
import eu.jaldato.vprotect.engine.api.domain.protectedentities.VirtualMachine;
import eu.jaldato.vprotect.engine.api.enums.BackupType;
import eu.jaldato.vprotect.engine.backupprovider.filesystem.FileSystemProgressMonitor;
import eu.jaldato.vprotect.engine.httpapi.progressmonitor.ProgressMonitor;
import eu.jaldato.vprotect.engine.remote.ssh.connector.SshConnector;
import eu.jaldato.vprotect.engine.task.domain.RestoredBackupFile;
import eu.jaldato.vprotect.engine.util.FileUtil;
import eu.jaldato.vprotect.engine.util.TaskUtil;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.factory.OpenStackApiFactory;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.modularized.OpenstackClientFactory;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.modularized.OpenstackConnectorProvider;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.modularized.OpenstackInfra;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.model.OpenstackVirtualMachineDisk;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.task.OpenstackRestoreTaskOperations;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model.OpenstackHypervisorManagerConfig;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.restore.OpenstackRestoreFiles;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.restore.instance.OpenstackInstanceRestore;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.restore.model.OpenstackRestoredNetwork;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.restore.post.sync.OpenstackPostRestoreInventory;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.BackupArtifactMapper;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.domain.BackupArtifact;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.domain.Disk;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.domain.InstanceBackup;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.domain.InstanceId;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.strategy.ConnectedOpenStackExportImportStrategy;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.strategy.OpenstackDiskSynchronizer;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.strategy.composition.CinderVolumeImporterFactory;
import eu.jaldato.vprotect.featuretoggle.client.usecase.ToggleClient;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;
import lombok.extern.log4j.Log4j2;

/**
 * Export and import by moving disk data over SSH. On a hypervisor a volume on file-based Cinder
 * storage is the file volume-<uuid> in the storage folder the SSH session opens in. No proxy VM and
 * no snapshots are used, so every backup is full: the data is read from the live volumes.
 */
@Log4j2
public class SshTransferOpenStackImportExportStrategy extends ConnectedOpenStackExportImportStrategy {

    /**
     * Private, so instances are built only through create.
     */
    private SshTransferOpenStackImportExportStrategy(OpenstackDiskSynchronizer diskSynchronizer, Task task,
                                                     OpenstackConnectorProvider connector,
                                                     OpenstackClientFactory clientRegistry, OpenstackInfra infra) {
        super(diskSynchronizer, task, connector, clientRegistry, infra);
    }

    public static SshTransferOpenStackImportExportStrategy create(OpenstackDiskSynchronizer diskSynchronizer,
                                                                  OpenstackHypervisorManagerConfig hypervisorConfig,
                                                                  Task task,
                                                                  OpenstackConnectorProvider connector,
                                                                  OpenstackClientFactory clientRegistry,
                                                                  ToggleClient toggleClient,
                                                                  OpenstackInfra infra) {
        return new SshTransferOpenStackImportExportStrategy(diskSynchronizer, task, connector, clientRegistry, infra);
    }

    /**
     * Where the volume's data lies on a hypervisor, relative to its storage folder.
     */
    public static String volumePath(String volumeUuid) {
        // For a uuid such as abc-123 this gives volume-abc-123. Export downloads and import
        // uploads through this same name, so both directions depend on it.
        return "volume-" + volumeUuid;
    }

    /**
     * Never asked for, as isReadyForIncremental stays false: without snapshots there is nothing to
     * read an increment against.
     */
    @Override
    public List<BackupFile> exportIncremental(VirtualMachine vm, Backup backup, ProtectedEntitySnapshot parentSnapshot, InstanceBackup instanceBackup) {
        throw new UnsupportedOperationException("SSH transfer exports full backups only");
    }

    /**
     * No snapshot is taken on the hypervisor, so there is no id to return.
     */
    @Override
    public String createSnapshotOnHv(VirtualMachine vm, Backup backup) {
        log.info("SSH transfer takes no snapshot of {}", vm.getUuid());
        return null;
    }

    /**
     * Each disk is read from the hypervisor the instance runs on; an excluded disk leaves an empty
     * placeholder file.
     */
    @Override
    @SneakyThrows
    public List<BackupFile> exportFullDisks(VirtualMachine vm, ProtectedEntitySnapshot snapshot, InstanceBackup instanceBackup) {
        // The instance's uuid and guid from the backup drive both the hypervisor lookup and the
        // disk listing.
        InstanceId instanceId = instanceBackup.instanceId();
        OpenStackApiFactory apiFactory = apiFactory();
        // Three steps: the server API gives the hypervisor hostname for the instance uuid, the
        // hypervisor repository maps that host to a hypervisor record, and infra returns the SSH
        // connector for it. Every disk is then read through this one connector.
        SshConnector ssh = infra.getSshConnector(infra.hypervisorRepository()
                .getByHost(apiFactory.createServerApi().hypervisorHostname(instanceId.uuid())));
        List<OpenstackVirtualMachineDisk> vmDisks = apiFactory.createVolumeApi().fetchVmDisks(instanceId.uuid(), instanceId.guid());
        // The total counts every listed disk's size, excluded ones included, while only downloaded
        // files add done bytes.
        ProgressMonitor progressMonitor = new ProgressMonitor(vmDisks.stream().mapToLong(OpenstackVirtualMachineDisk::getSize).sum(), task);
        List<BackupFile> backupFiles = new ArrayList<>();
        for (OpenstackVirtualMachineDisk vmDisk : vmDisks) {
            // The task state is checked once per disk, before its download starts, not during a
            // download.
            TaskUtil.checkIfTaskCancelledOrFailed(task);
            // Every listed volume needs a matching Disk in the backup description; if one is
            // missing, orElseThrow ends the export with NoSuchElementException.
            Disk disk = instanceBackup.disk(vmDisk.getUuid()).orElseThrow();
            if (disk.excludedFromBackup()) {
                BackupArtifact artifact = disk.excludedArtifact();
                // The empty placeholder keeps one file per disk in the backup, recorded with size
                // 0.
                FileUtil.createEmptyFile(artifact.path());
                backupFiles.add(BackupArtifactMapper.toBackupFile(disk, artifact, 0L));
                continue;
            }
            BackupArtifact artifact = disk.rawArtifact(false);
            Path target = Path.of(artifact.path());
            // The parent folder is created first so the download has a folder to write into.
            FileUtil.createDirectory(target.toAbsolutePath().getParent());
            log.info("Reading volume {} [{}] over SSH", vmDisk.getName(), vmDisk.getUuid());
            // Reads the whole volume file, relative to the folder the SSH session opens in, on
            // every backup.
            ssh.download(volumePath(vmDisk.getUuid()), target);
            // The size recorded is the downloaded file's length on disk, not the size the volume
            // API reported. The same number feeds both progress and the backup file entry.
            long size = Files.size(target);
            progressMonitor.addDoneBytes(size);
            backupFiles.add(BackupArtifactMapper.toBackupFile(disk, artifact, size));
        }
        return backupFiles;
    }

    /**
     * Nothing to remove, since createSnapshotOnHv takes no snapshot.
     */
    @Override
    public void removeSnapshotOnHv(ProtectedEntitySnapshot snapshot) {
    }

    @Override
    public OpenstackPostRestoreInventory importFull(BackupType backupType, List<RestoredBackupFile> restoredBackupFiles, OpenstackRestoreFiles restorePaths,
                                                    FileSystemProgressMonitor fileSystemProgressMonitor, List<OpenstackRestoredNetwork> allocatedResources,
                                                    OpenstackRestoreTaskOperations taskOperations) {
        OpenStackApiFactory apiFactory = apiFactory();
        // Disks only: no Glance image is restored, so no image importer is given.
        OpenstackPostRestoreInventory inventory = OpenstackInstanceRestore.restore(restoredBackupFiles,
                CinderVolumeImporterFactory.createForSshTransfer(apiFactory, connector, taskOperations, null, infra),
                CinderVolumeImporterFactory.createSshTransferImporterAfterInstanceCreation(taskOperations, apiFactory, infra),
                connector.server(), allocatedResources, taskOperations);
        // Stored in the inherited restoredVmId field as well as returned.
        restoredVmId = inventory.instanceId();
        return inventory;
    }

    @Override
    public boolean isProxyVmRequired(Backup backup) {
        // Data moves between this node and the hypervisor over SSH, so no proxy VM is involved.
        return false;
    }

    @Override
    public boolean isSnapshotMgmtSupported() {
        // Matches createSnapshotOnHv and removeSnapshotOnHv, which do no snapshot work.
        return false;
    }

    /**
     * Full backups only, so there is never an increment to merge.
     */
    @Override
    public void mergeFiles(BackupFile parentFile, BackupFile currentFile, Map<String, String> options) {
        throw new UnsupportedOperationException("SSH transfer backups have no increments to merge");
    }
}
