/*
 * Drives the OpenStack export/import strategies built by OpenStackExportImportStrategyFactory
 * against an in-memory cloud. The cloud holds a proxy server, a VM server with one attached
 * 70,000-byte root volume, and hypervisor hv1, whose SSH host works on the cloud's folder. setUp
 * wires every dependency the strategies reach through infra and sets the task's mode to disk
 * attachment with changed block tracking; strategy(mode) builds a strategy over that shared state.
 * The tests cover which strategy each mode yields, a snapshot-based full export and restore, a
 * chain of increments, and an SSH transfer export and restore. Each restore first runs an import
 * with a missing file, which must fail and leave the cloud's volumes unchanged.
 */
package eu.jaldato.vprotect.engine.virtualprovider.openstack.strategy;

import eu.jaldato.vprotect.engine.api.domain.Backup;
import eu.jaldato.vprotect.engine.api.domain.BackupFile;
import eu.jaldato.vprotect.engine.api.domain.HypervisorManager;
import eu.jaldato.vprotect.engine.api.domain.OpenstackSnapshotStrategy;
import eu.jaldato.vprotect.engine.api.domain.Task;
import eu.jaldato.vprotect.engine.api.domain.protectedentities.VirtualMachine;
import eu.jaldato.vprotect.engine.api.dto.NameAndGuid;
import eu.jaldato.vprotect.engine.api.enums.BackupFileFormat;
import eu.jaldato.vprotect.engine.api.enums.BackupType;
import eu.jaldato.vprotect.engine.api.enums.TaskType;
import eu.jaldato.vprotect.engine.api.enums.VmExportImportMode;
import eu.jaldato.vprotect.engine.backupprovider.filesystem.FileSystemProgressMonitor;
import eu.jaldato.vprotect.engine.datamanager.cbt.SingleThreadDiskAttachmentCbtExportStrategy;
import eu.jaldato.vprotect.engine.exception.InvalidExportImportModeException;
import eu.jaldato.vprotect.engine.httpapi.progressmonitor.ProgressMonitor;
import eu.jaldato.vprotect.engine.integration.openstack.OpenstackDiskOperationsAdapter;
import eu.jaldato.vprotect.engine.remote.ssh.connector.SshConnector;
import eu.jaldato.vprotect.engine.task.domain.RestoredBackupFile;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.files.OpenstackDataTransfer;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.model.OpenstackHypervisor;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.model.OpenstackHypervisorCluster;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.model.OpenstackVirtualMachineDisk;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.task.OpenstackRestoreTaskOperations;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.task.observer.TaskObserver;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model.OpenstackHypervisorManagerConfig;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model.OpenstackSettings;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.restore.OpenstackRestoreFiles;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.restore.model.OpenstackRestoreContext;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.restore.model.OpenstackRestoreDiskSettings;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.restore.model.OpenstackRestoredNetwork;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.restore.post.sync.OpenstackPostRestoreInventory;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.domain.ExportTransferDecision;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.domain.InstanceBackup;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.domain.InstanceId;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.domain.StagingPath;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.strategy.composition.OpenStackExportImportStrategyFactory;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.strategy.diskattachment.OpenstackDiskAttachmentOrchestrator;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.strategy.sshtransfer.SshTransferOpenStackImportExportStrategy;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.ceph.CephClusterStandIn;
import stubs.destination.FolderCbtDatabaseConnector;
import stubs.destination.FolderTransferDestination;
import stubs.openstack.InMemoryClientFactory;
import stubs.openstack.InMemoryCloud;
import stubs.openstack.InMemoryConnectorProvider;
import stubs.openstack.InMemoryOpenstackInfra;
import stubs.openstack.InMemorySnapshotOperations;
import stubs.openstack.OpenstackRepositories;
import stubs.proxyvm.DiskOperatorStandIn;
import stubs.server.NioFileSystem;
import stubs.ssh.LocalFolderSshHost;
import stubs.toggle.InMemoryToggleClient;

import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.*;

class OpenStackExportImportStrategiesTest {
    @TempDir
    Path dir;
    /**
     * Content of the root volume, which exports and restores must reproduce byte for byte; the
     * fixed seed keeps it the same on every run.
     */
    private final byte[] data = new byte[70_000];
    private InMemoryCloud cloud;
    private InMemoryCloud.Server proxy;
    private InMemoryCloud.Server server;
    private InMemoryCloud.CloudVolume volume;
    private InMemoryOpenstackInfra infra;
    /**
     * Shared with the strategies and with RestoreTask's progress monitors; setUp gives it a
     * hypervisor manager whose mode a test may change before building a strategy.
     */
    private final Task task = new Task();
    private final VirtualMachine vm = new VirtualMachine();

    @BeforeEach
    void setUp() throws Exception {
        new Random(5).nextBytes(data);
        cloud = new InMemoryCloud(Files.createDirectories(dir.resolve("cloud")));
        String projectId = cloud.addProject("p").id();
        proxy = cloud.addServer("proxy", projectId);
        server = cloud.addServer("vm", projectId);
        volume = cloud.addVolume("root", projectId, data, false);
        cloud.attach(server.id, volume.id);
        cloud.addHypervisor("hv1");
        // The VM runs on hv1, the hypervisor the SSH host below serves, and the SSH transfer test
        // expects the restored instance there too.
        server.host = "hv1";
        infra = new InMemoryOpenstackInfra(cloud)
                .setToggleClient(new InMemoryToggleClient())
                .setFileSystem(new NioFileSystem())
                .setDiskOperations(OpenstackDiskOperationsAdapter.of(new DiskOperatorStandIn()))
                .setNodeRepository(new OpenstackRepositories.Node("node", proxy.id))
                .setCbtDatabaseConnector(new FolderCbtDatabaseConnector(
                        new FolderTransferDestination(Files.createDirectories(dir.resolve("dest"))), dir.resolve("export")))
                .setDataTransferFactory(OpenstackDataTransfer::new)
                .addSshHost("hv1", new LocalFolderSshHost(cloud.root()));
        infra.hypervisorRepository().add(new OpenstackHypervisor("hv-guid", "hv1"));
        HypervisorManager manager = new HypervisorManager();
        // Default for every test; the first test lowers it to DISK_ATTACHMENT before it builds its
        // strategy.
        manager.setVmExportImportMode(VmExportImportMode.DISK_ATTACHMENT_CHANGED_BLOCK_TRACKING);
        task.setHypervisorManager(manager);
        vm.setUuid(server.id);
        vm.setGuid("vm-guid");
        vm.setProject(new NameAndGuid(projectId, "p"));
    }

    /**
     * One full export and two increments in DISK_ATTACHMENT mode, with changed blocks taken from
     * the Ceph diff between consecutive snapshots.
     */
    @Test
    void plainDiskAttachmentChainsEachIncrementOnTheSnapshotThePreviousExportKept() throws Exception {
        task.getHypervisorManager().setVmExportImportMode(VmExportImportMode.DISK_ATTACHMENT);
        // Only this test gets the Ceph operations, a stored record of the root disk and a staging
        // directory keyed by the VM guid.
        infra.setCephIncrementalOperations(new CephClusterStandIn(cloud)).virtualMachineDiskRepository()
                .save(new OpenstackVirtualMachineDisk(volume.id, volume.id, "root", data.length, true, false));
        infra.virtualMachineRepository().putStagingDirectory(vm.getGuid(), Files.createDirectories(dir.resolve("staging")).toString());
        OpenStackExportImportStrategy strategy = strategy(null);
        Backup full = new Backup("b1", BackupType.FULL);
        strategy.createSnapshotOnHv(vm, full);
        strategy.exportFullDisks(vm, full.getSnapshot(), instanceBackup(VmExportImportMode.DISK_ATTACHMENT));
        Backup parent = full;
        for (String guid : List.of("i1", "i2")) {
            // Writes the 2 bytes of "i1", then of "i2", at offset 10, inside the first block; "i2"
            // differs from "i1", so block 0 changes again and each increment holds exactly one
            // block.
            cloud.writeVolume(volume.id, 10, guid.getBytes());
            Backup increment = new Backup(guid, BackupType.INCREMENTAL);
            assertTrue(strategy.isReadyForIncremental(vm, increment, parent), guid);

            // The parent's snapshot still exists here, because it is removed only after this
            // export.
            List<BackupFile> files = strategy.exportIncremental(vm, increment, parent.getSnapshot(),
                    instanceBackup(VmExportImportMode.DISK_ATTACHMENT));

            assertEquals(SingleThreadDiskAttachmentCbtExportStrategy.CBT_BLOCK_SIZE, files.stream().filter(file -> file.getFormat() == BackupFileFormat.RAW_INC)
                    .findFirst().orElseThrow().getSize());
            // The parent snapshot is no longer needed once the increment is exported; the
            // increment's own snapshot becomes the next parent.
            strategy.removeSnapshotOnHv(parent.getSnapshot());
            parent = increment;
        }
        strategy.removeSnapshotOnHv(parent.getSnapshot());
        // Every snapshot of the chain, the last one included, has now been removed.
        assertTrue(cloud.snapshots().isEmpty());
    }

    /**
     * The tests call this with null or with one explicit mode; all other arguments are the same
     * each time, and the callback for VM disks does nothing.
     */
    private OpenStackExportImportStrategy strategy(VmExportImportMode mode) {
        return OpenStackExportImportStrategyFactory.create(new InMemorySnapshotOperations(cloud, OpenstackSnapshotStrategy.SNAPSHOT_PER_DISK),
                (vm, disks) -> { }, new OpenstackHypervisorManagerConfig("hvm", new OpenstackSettings(false, true)), task, mode, null,
                new InMemoryConnectorProvider(cloud), new InMemoryClientFactory(cloud, vm.getProject().getGuid()), infra.toggleClient(), infra);
    }

    /**
     * Both disk-attachment modes share one orchestrator class, and IMAGE_TRANSFER is rejected with
     * its name in the message.
     */
    @Test
    void factoryPicksTheStrategyOfEachModeAndConnectionIsNeededBeyondTheFiveExcludedTaskTypes() {
        assertInstanceOf(OpenstackDiskAttachmentOrchestrator.class, strategy(VmExportImportMode.DISK_ATTACHMENT));
        assertInstanceOf(OpenstackDiskAttachmentOrchestrator.class, strategy(VmExportImportMode.DISK_ATTACHMENT_CHANGED_BLOCK_TRACKING));
        assertInstanceOf(SshTransferOpenStackImportExportStrategy.class, strategy(VmExportImportMode.SSH_TRANSFER));
        var invalid = assertThrows(InvalidExportImportModeException.class, () -> strategy(VmExportImportMode.IMAGE_TRANSFER));
        assertEquals("Invalid export import mode: IMAGE_TRANSFER", invalid.getMessage());

        // isConnectionRequired is run over every TaskType constant, and the result must be exactly
        // EXPORT then RESTORE in declaration order, so any other task type that needs a connection
        // fails this check.
        assertEquals(List.of(TaskType.EXPORT, TaskType.RESTORE), List.of(TaskType.values()).stream()
                .filter(OpenStackExportImportStrategy::isConnectionRequired).toList());
    }

    /**
     * Full export in the CBT mode set by setUp, then a restore through the proxy VM.
     */
    @Test
    void diskAttachmentBacksUpThroughSnapshotAndRestoresThroughProxyVm() throws Exception {
        OpenStackExportImportStrategy strategy = strategy(null);
        Backup backup = new Backup("b1", BackupType.FULL);
        String snapshotUuid = strategy.createSnapshotOnHv(vm, backup);
        // createSnapshotOnHv both stores the snapshot on the backup and returns its uuid.
        assertEquals(snapshotUuid, backup.getSnapshot().getUuid());
        InstanceBackup instance = instanceBackup(VmExportImportMode.DISK_ATTACHMENT_CHANGED_BLOCK_TRACKING);

        List<BackupFile> files = strategy.exportFullDisks(vm, backup.getSnapshot(), instance);

        // instanceBackup starts from ExportTransferDecision.direct(); this checks the decision the
        // instance holds after the export.
        assertEquals(ExportTransferDecision.TransferApiSupport.UNSUPPORTED, instance.transferDecision().apiSupport());
        BackupFile raw = raw(files);
        assertArrayEquals(data, Files.readAllBytes(Path.of(raw.getPath())));
        strategy.removeSnapshotOnHv(backup.getSnapshot());
        assertTrue(cloud.snapshots().isEmpty());
        // Only the original volume remains, so the export left no extra volume in the cloud.
        assertEquals(List.of(volume.id), cloud.volumes().stream().map(v -> v.id).toList());

        FileSystemProgressMonitor monitor = new FileSystemProgressMonitor();
        OpenstackPostRestoreInventory restored = restore(strategy, raw, monitor);

        // Counts only the successful import, because the failing one inside restore uses its own
        // monitor.
        assertEquals(data.length, monitor.getProcessedBytes());
        assertTrue(proxy.volumeIds.isEmpty());
        assertRestored(strategy, restored);
    }

    @Test
    void sshTransferReadsAndWritesVolumesOnTheHypervisor() throws Exception {
        // SSH transfer works without snapshots: createSnapshotOnHv returns null, and the export
        // below takes a null snapshot.
        OpenStackExportImportStrategy strategy = strategy(VmExportImportMode.SSH_TRANSFER);
        assertFalse(strategy.isSnapshotMgmtSupported());
        assertNull(strategy.createSnapshotOnHv(vm, new Backup("b1", BackupType.FULL)));

        List<BackupFile> files = strategy.exportFullDisks(vm, null, instanceBackup(VmExportImportMode.SSH_TRANSFER));

        BackupFile raw = raw(files);
        assertEquals(data.length, raw.getSize());
        assertArrayEquals(data, Files.readAllBytes(Path.of(raw.getPath())));

        OpenstackPostRestoreInventory restored = restore(strategy, raw, new FileSystemProgressMonitor());
        assertEquals("hv1", cloud.server(restored.instanceId()).host);
        assertRestored(strategy, restored);
    }

    /**
     * Builds a fresh full InstanceBackup for backup b1, with the root volume as its only disk and
     * dir/staging as its staging path.
     */
    private InstanceBackup instanceBackup(VmExportImportMode mode) {
        InstanceBackup instance = InstanceBackup.full(new InstanceId(server.id, vm.getGuid()), "b1",
                new StagingPath(dir.resolve("staging").toString()), false, mode, "hvm", ExportTransferDecision.direct());
        instance.addDisk(volume.id, volume.id, "root", data.length, true, false, true);
        return instance;
    }

    private static BackupFile raw(List<BackupFile> files) {
        // orElseThrow fails the test with NoSuchElementException when no RAW file is present.
        return files.stream().filter(file -> file.getFormat() == BackupFileFormat.RAW).findFirst().orElseThrow();
    }

    /**
     * First a restore whose second file is missing, which must leave no volume behind, then the restore.
     */
    private OpenstackPostRestoreInventory restore(OpenStackExportImportStrategy strategy, BackupFile raw, FileSystemProgressMonitor monitor) throws Exception {
        // Files.copy refuses an existing target, so restore can run only once per test; each test
        // gets a fresh TempDir.
        Path restoredFile = Files.copy(Path.of(raw.getPath()), dir.resolve("restored.raw"));
        // Both entries refer to the same BackupFile, but the second local path does not exist.
        List<RestoredBackupFile> oneMissing = List.of(new RestoredBackupFile(raw, restoredFile.toString()),
                new RestoredBackupFile(raw, dir.resolve("missing.raw").toString()));
        // The NoSuchFileException must reach the caller unwrapped for assertThrows to accept it.
        assertThrows(NoSuchFileException.class, () -> strategy.importFull(BackupType.FULL, oneMissing,
                new OpenstackRestoreFiles(dir.toString()), new FileSystemProgressMonitor(), List.of(), new RestoreTask()));
        // Any volume created for the first file has been deleted again, leaving only the original.
        assertEquals(List.of(volume.id), cloud.volumes().stream().map(v -> v.id).toList());
        return strategy.importFull(BackupType.FULL, List.of(new RestoredBackupFile(raw, restoredFile.toString())),
                new OpenstackRestoreFiles(dir.toString()), monitor, List.of(new OpenstackRestoredNetwork("net")), new RestoreTask());
    }

    private void assertRestored(OpenStackExportImportStrategy strategy, OpenstackPostRestoreInventory restored) throws Exception {
        // getRestoredVmId must name the instance the last import created.
        assertEquals(restored.instanceId(), strategy.getRestoredVmId());
        InMemoryCloud.Server instance = cloud.server(restored.instanceId());
        // The name comes from RestoreTask.context().
        assertEquals("restored", instance.name);
        assertEquals(instance.volumeIds, restored.volumeIds());
        // The restored disk is a new volume, not the original one reused.
        assertNotEquals(volume.id, restored.volumeIds().get(0));
        assertEquals("root", cloud.volume(restored.volumeIds().get(0)).name, "named after the backed-up disk");
        assertArrayEquals(data, Files.readAllBytes(cloud.volume(restored.volumeIds().get(0)).file));
    }

    /**
     * The restore task: the instance to create, and SSH to the hypervisors of the in-memory cloud.
     */
    private class RestoreTask implements OpenstackRestoreTaskOperations {
        @Override
        public OpenstackRestoreContext context() {
            // Name and flavor of the instance the import creates; assertRestored checks the name.
            return new OpenstackRestoreContext("restored", "m1.small");
        }

        @Override
        public List<OpenstackRestoreDiskSettings> diskSettings() {
            return List.of();
        }

        @Override
        public void configureInstantRestore(NameAndGuid destination) {
        }

        @Override
        public TaskObserver observer() {
            // Returns null, as does resolveRestoreCluster below; the imports in these tests finish
            // with neither.
            return null;
        }

        @Override
        public OpenstackHypervisorCluster resolveRestoreCluster() {
            return null;
        }

        @Override
        public SshConnector getSshConnector(OpenstackHypervisor hypervisor) {
            // RestoreTask is an inner class, so this reads the SSH hosts of the test's current
            // infra.
            return infra.getSshConnector(hypervisor);
        }

        @Override
        public ProgressMonitor createProgressMonitor(long totalSize) {
            // Reports progress against the test's shared task.
            return new ProgressMonitor(totalSize, task);
        }

        @Override
        public boolean isConversionTask() {
            return false;
        }
    }
}
