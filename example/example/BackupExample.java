/*
 * Runs a full and then an incremental changed-block export of one VM with two attached volumes,
 * against an in-memory cloud kept under a temporary directory, and prints each backup file
 * produced. Setup comes in a set order. The cloud, project, servers and volumes come first, and
 * each volume's disk record is saved in the central repositories under the VM guid. Next, the
 * hypervisor manager and task select the disk-attachment CBT mode, and only then is the strategy
 * built. The incremental run reuses the full backup's snapshot as its base, so the volume write
 * between the two runs is the change it has to find.
 */
package example;

import eu.jaldato.vprotect.engine.api.domain.Backup;
import eu.jaldato.vprotect.engine.api.domain.BackupFile;
import eu.jaldato.vprotect.engine.api.domain.HypervisorManager;
import eu.jaldato.vprotect.engine.api.domain.OpenstackSnapshotStrategy;
import eu.jaldato.vprotect.engine.api.domain.Task;
import eu.jaldato.vprotect.engine.api.domain.VirtualMachineDisk;
import eu.jaldato.vprotect.engine.api.domain.protectedentities.VirtualMachine;
import eu.jaldato.vprotect.engine.api.dto.NameAndGuid;
import eu.jaldato.vprotect.engine.api.enums.BackupType;
import eu.jaldato.vprotect.engine.api.enums.VirtualMachineDiskType;
import eu.jaldato.vprotect.engine.api.enums.VmExportImportMode;
import eu.jaldato.vprotect.engine.datamanager.cbt.SingleThreadDiskAttachmentCbtExportStrategy;
import eu.jaldato.vprotect.engine.integration.openstack.InstanceBackupRepositoryAdapter;
import eu.jaldato.vprotect.engine.integration.openstack.OpenstackDiskOperationsAdapter;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model.OpenstackHypervisorManagerConfig;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model.OpenstackSettings;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.strategy.OpenStackExportImportStrategy;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.strategy.composition.OpenStackExportImportStrategyFactory;
import stubs.destination.FolderCbtDatabaseConnector;
import stubs.destination.FolderTransferDestination;
import stubs.openstack.InMemoryClientFactory;
import stubs.openstack.InMemoryCloud;
import stubs.openstack.InMemoryConnectorProvider;
import stubs.openstack.InMemoryOpenstackInfra;
import stubs.openstack.InMemorySnapshotOperations;
import stubs.openstack.OpenstackRepositories;
import stubs.proxyvm.DiskOperatorStandIn;
import stubs.server.CentralServerRepositories;
import stubs.server.NioFileSystem;
import stubs.toggle.InMemoryToggleClient;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;

/**
 * Plays a caller once: a full, then an incremental changed-block backup of a VM with two volumes,
 * against the stand-ins in stubs/.
 */
public final class BackupExample {
    /**
     * 1024 * 1024 = 1,048,576 bytes, the size of random data each volume gets.
     */
    private static final int MIB = 1024 * 1024;

    public static void main(String[] args) throws Exception {
        // Cloud volumes and the export and destination folders are all created below this one
        // temporary directory.
        Path work = Files.createTempDirectory("backup-example");
        InMemoryCloud cloud = new InMemoryCloud(work.resolve("cloud"));
        String project = cloud.addProject("tenant").id();
        // A second server in the same project, whose id is handed to the node repository below.
        InMemoryCloud.Server proxy = cloud.addServer("proxy", project);
        InMemoryCloud.Server server = cloud.addServer("web", project);
        VirtualMachine vm = new VirtualMachine();
        vm.setGuid("vm-guid");
        // The VM's uuid is the cloud server's id, which ties the domain VM to the server its
        // volumes are attached to.
        vm.setUuid(server.id);
        vm.setName("web");
        vm.setProject(new NameAndGuid(project, "tenant"));

        CentralServerRepositories central = new CentralServerRepositories(work.resolve("export").toString());
        // Seed 1 makes the volume contents the same on every run.
        Random random = new Random(1);
        for (String name : List.of("root", "data")) {
            byte[] data = new byte[MIB];
            random.nextBytes(data);
            // Each pass creates a 1 MiB volume of random bytes, attaches it to the web server and
            // records it as a Cinder disk of the VM, with a guid of "guid-" plus the name and a
            // size of data.length.
            InMemoryCloud.CloudVolume volume = cloud.addVolume(name, project, data, false);
            cloud.attach(server.id, volume.id);
            central.virtualMachineDisk().save(vm.getGuid(), new VirtualMachineDisk("guid-" + name, volume.id, name,
                    data.length, true, false, VirtualMachineDiskType.OPENSTACK_CINDER));
        }

        HypervisorManager manager = new HypervisorManager();
        manager.setGuid("hvm-guid");
        // Selects disk-attachment changed-block tracking, the mode whose export strategy supplies
        // the CBT_BLOCK_SIZE used below.
        manager.setVmExportImportMode(VmExportImportMode.DISK_ATTACHMENT_CHANGED_BLOCK_TRACKING);
        Task task = new Task();
        task.setGuid("task-guid");
        task.setHypervisorManager(manager);

        InMemoryToggleClient toggles = new InMemoryToggleClient();
        FolderTransferDestination destination = new FolderTransferDestination(work.resolve("destination"));
        // The infrastructure bundle wires in the toggles, the NIO file system, the proxy server as
        // the node, the disk operations and a CBT database connector that works over the
        // destination and export folders.
        InMemoryOpenstackInfra infra = new InMemoryOpenstackInfra(cloud).setToggleClient(toggles)
                .setFileSystem(new NioFileSystem())
                .setNodeRepository(new OpenstackRepositories.Node("node", proxy.id))
                .setDiskOperations(OpenstackDiskOperationsAdapter.of(new DiskOperatorStandIn()))
                .setCbtDatabaseConnector(new FolderCbtDatabaseConnector(destination, work.resolve("export")));
        // The strategy takes per-disk snapshots, gets a no-op callback for (machine, disks), gets
        // settings built from two false flags, and receives null for two of its arguments.
        OpenStackExportImportStrategy strategy = OpenStackExportImportStrategyFactory.create(
                new InMemorySnapshotOperations(cloud, OpenstackSnapshotStrategy.SNAPSHOT_PER_DISK), (machine, disks) -> { },
                new OpenstackHypervisorManagerConfig(manager.getGuid(), new OpenstackSettings(false, false)), task, null,
                null, new InMemoryConnectorProvider(cloud), new InMemoryClientFactory(cloud, project), toggles, infra,
                destination);

        Backup full = new Backup("backup-full", BackupType.FULL);
        // The snapshot is created first because the next line takes it back from
        // full.getSnapshot().
        strategy.createSnapshotOnHv(vm, full);
        print("Full backup", strategy.exportFullDisks(vm, full.getSnapshot(),
                InstanceBackupRepositoryAdapter.of(central, new NioFileSystem(), toggles, vm, full, task, manager).create()));

        // Writes four bytes into the first volume at offset 3 * CBT_BLOCK_SIZE + 10 after the full
        // backup, so the incremental export has a difference to find against the full snapshot.
        cloud.writeVolume(cloud.volumes().get(0).id, 3 * SingleThreadDiskAttachmentCbtExportStrategy.CBT_BLOCK_SIZE + 10, new byte[]{1, 2, 3, 4});
        Backup incremental = new Backup("backup-inc", BackupType.INCREMENTAL);
        // The incremental export gets its own backup record and repository, but uses the full
        // backup's snapshot as its base.
        print("Incremental backup", strategy.exportIncremental(vm, incremental, full.getSnapshot(),
                InstanceBackupRepositoryAdapter.of(central, new NioFileSystem(), toggles, vm, incremental, task, manager).create()));
    }

    /**
     * Files.size reads each listed path from the local file system, so it throws if a path does
     * not exist there.
     */
    private static void print(String title, List<BackupFile> files) throws Exception {
        System.out.println(title + ":");
        for (BackupFile file : files) {
            // Path and format are left-aligned to 70 and 20 characters, and %,d groups digits, so
            // a 1 MiB file prints as 1,048,576 bytes.
            System.out.printf("  %-70s %-20s %,d bytes%n", file.getPath(), file.getFormat(), Files.size(Path.of(file.getPath())));
        }
    }
}
