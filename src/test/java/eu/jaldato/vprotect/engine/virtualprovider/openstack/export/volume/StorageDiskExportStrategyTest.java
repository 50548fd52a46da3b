package eu.jaldato.vprotect.engine.virtualprovider.openstack.export.volume;

import eu.jaldato.vprotect.engine.api.domain.Backup;
import eu.jaldato.vprotect.engine.api.domain.BackupFile;
import eu.jaldato.vprotect.engine.api.domain.ProtectedEntitySnapshot;
import eu.jaldato.vprotect.engine.api.domain.Task;
import eu.jaldato.vprotect.engine.api.domain.protectedentities.VirtualMachine;
import eu.jaldato.vprotect.engine.api.enums.BackupType;
import eu.jaldato.vprotect.engine.api.enums.UnderlyingStorageType;
import eu.jaldato.vprotect.engine.api.enums.VmExportImportMode;
import eu.jaldato.vprotect.engine.datatransfer.destination.EngineTransferApi;
import eu.jaldato.vprotect.engine.integration.openstack.OpenstackDiskOperationsAdapter;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.ceph.OpenStackCephOperations;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.pure.OpenStackPureApiProvider;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.model.OpenstackStorageProvider;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.model.OpenstackVirtualMachineDisk;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model.OpenstackSettings;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.FullDiskAttachmentExportService;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.IncrementalDiskAttachmentExportService;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.domain.ExportTransferDecision;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.domain.InstanceBackup;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.domain.InstanceId;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.domain.StagingPath;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.volume.ceph.CephDiskExportStrategy;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.volume.pure.OpenStackPureExportOperations;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.volume.pure.PureDiskExportStrategy;
import featuretoggle.FeatureToggleDefinitions;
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
import stubs.pure.PureArrayStandIn;
import stubs.server.NioFileSystem;
import stubs.server.SleepingThreadOps;
import stubs.toggle.InMemoryToggleClient;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The Ceph and Pure strategies: a full image, then only the blocks that changed between the
 * volume's two snapshots, merged back into the newer image.
 */
class StorageDiskExportStrategyTest {
    /**
     * 64 KiB blocks. Volumes are four blocks plus 1000 bytes, so the last block is a partial one
     * of 1000 bytes.
     */
    private static final int BLOCK = 64 * 1024;
    private static final String ARRAY = "https://pure.test";

    @TempDir
    Path dir;
    private final Task task = new Task();
    private final VirtualMachine vm = new VirtualMachine();
    private final List<InMemoryCloud.CloudVolume> volumes = new ArrayList<>();
    private InMemoryCloud cloud;
    private InMemoryClientFactory clients;
    private InMemoryOpenstackInfra infra;
    private InMemoryToggleClient toggles;

    /** A VM with one volume per name, known to the server's disk records, and the proxy VM beside it. */
    private void cloud(List<String> names, FeatureToggleDefinitions... enabled) throws Exception {
        cloud = new InMemoryCloud(dir.resolve("cloud"));
        var project = cloud.addProject("tenant");
        var server = cloud.addServer("vm", project.id());
        // Here the proxy lives in the VM's own project.
        var proxy = cloud.addServer("proxy", project.id());
        vm.setGuid("vm-guid");
        vm.setUuid(server.id);
        toggles = new InMemoryToggleClient(enabled);
        clients = new InMemoryClientFactory(cloud, project.id());
        var connector = new FolderCbtDatabaseConnector(new FolderTransferDestination(dir.resolve("dest")), dir.resolve("export"));
        infra = new InMemoryOpenstackInfra(cloud).setToggleClient(toggles).setThreadOps(new SleepingThreadOps()).setFileSystem(new NioFileSystem())
                .setNodeRepository(new OpenstackRepositories.Node("node", proxy.id))
                .setDiskOperations(OpenstackDiskOperationsAdapter.of(new DiskOperatorStandIn()))
                .setCbtDatabaseConnector(connector).setCbtDatabaseConnectorFactory(() -> connector)
                .setCephIncrementalOperations(new CephClusterStandIn(cloud))
                .setPureHttpClientFactory(new PureArrayStandIn(cloud, ARRAY, "token"));
        // The VM's staging directory is created on disk and registered for its guid before any
        // export reads it.
        infra.virtualMachineRepository().putStagingDirectory(vm.getGuid(),
                Files.createDirectories(dir.resolve("export").resolve(vm.getGuid())).toString());
        for (String name : names) {
            byte[] data = new byte[4 * BLOCK + 1000];
            new Random(name.hashCode()).nextBytes(data);
            var volume = cloud.addVolume(name, project.id(), data, false);
            cloud.attach(server.id, volume.id);
            // The disk record uses the volume id for both ids and records the real data length.
            infra.virtualMachineDiskRepository().save(new OpenstackVirtualMachineDisk(volume.id, volume.id, name, data.length, true, false));
            volumes.add(volume);
        }
    }

    /**
     * Describes a backup of all volumes for the given type and mode. No disk is excluded, and the
     * staging decision keeps the files under export/vm-guid.
     */
    private InstanceBackup instance(BackupType type, VmExportImportMode mode) {
        var instance = new InstanceBackup(new InstanceId(vm.getUuid(), vm.getGuid()), type.name(), type,
                new StagingPath(dir.resolve("export").resolve(vm.getGuid()).toString()), false, mode, "hvm",
                ExportTransferDecision.staging(ExportTransferDecision.Reason.MASTER_TOGGLE_DISABLED));
        volumes.forEach(v -> instance.addDisk(v.id, v.id, v.name, InMemoryCloud.size(v.file), true, false, true));
        return instance;
    }

    /** Full export, a guest write to every volume, incremental export; returns the exporter used for the increment. */
    private AttachedVolumeExporter fullThenIncremental(VmExportImportMode mode, List<BackupFile> full, List<BackupFile> inc) throws Exception {
        // Fresh snapshot operations per run. The full snapshot made here is the reference for the
        // incremental export below.
        var snapshots = new InMemorySnapshotOperations(cloud, task.getSnapshotStrategy());
        var fullSnapshot = snapshots.create(vm, new Backup("full", BackupType.FULL));
        full.addAll(new FullDiskAttachmentExportService(clients.apiFactory(), task, new InMemoryConnectorProvider(cloud), clients,
                toggles, infra, new OpenstackSettings(false, false), EngineTransferApi.unsupported())
                .exportDisks(vm, fullSnapshot, instance(BackupType.FULL, mode)));
        // The two bytes at 2*BLOCK+7 and 2*BLOCK+8 fall in block 2 only, so each volume's
        // increment should be one block.
        volumes.forEach(v -> cloud.writeVolume(v.id, 2L * BLOCK + 7, new byte[]{9, 9}));
        // The exporter is created after the full export and returned, so the caller merges with
        // the same exporter that wrote the increment.
        var exporter = OpenstackDiskAttachmentExporterFactory.create(clients.apiFactory(), task, toggles, clients, infra,
                new OpenstackSettings(false, false), EngineTransferApi.unsupported(), mode);
        inc.addAll(new IncrementalDiskAttachmentExportService(clients.apiFactory(), snapshots, task, exporter, toggles)
                .export(vm, new Backup("inc", BackupType.INCREMENTAL), fullSnapshot, instance(BackupType.INCREMENTAL, mode)));
        return exporter;
    }

    /**
     * Matches the whole file name after a slash, so one id cannot match a longer id that ends with
     * it.
     */
    private static BackupFile file(List<BackupFile> files, String name) {
        return files.stream().filter(f -> f.getPath().endsWith("/" + name)).findFirst().orElseThrow();
    }

    @Test
    void diskAttachmentModeExportsThroughCephFullThenChangedBlocks() throws Exception {
        cloud(List.of("a"));
        List<BackupFile> full = new ArrayList<>();
        List<BackupFile> inc = new ArrayList<>();
        var a = volumes.get(0);

        var exporter = fullThenIncremental(VmExportImportMode.DISK_ATTACHMENT, full, inc);

        // Ceph in plain disk-attachment mode produces only the raw image, with no block-database
        // file.
        assertEquals(List.of(a.id + ".raw"), full.stream().map(f -> Path.of(f.getPath()).getFileName().toString()).toList());
        assertEquals(UnderlyingStorageType.CEPH, file(full, a.id + ".raw").getUnderlyingStorageType());
        assertEquals(BLOCK, file(inc, a.id + ".raw.inc").getSize());
        // The .cbt file lists one "offset length" line per changed range; block 2 gives "131072
        // 65536" (2 * 65536, then 65536).
        assertEquals(2 * BLOCK + " " + BLOCK + "\n", Files.readString(Path.of(file(inc, a.id + ".cbt").getPath())));
        exporter.mergeFiles(file(full, a.id + ".raw"), file(inc, a.id + ".raw.inc"), Map.of());
        // A mismatch of -1 means the merged file and the volume are byte-identical.
        assertEquals(-1, Files.mismatch(a.file, Path.of(file(full, a.id + ".raw").getPath())));
    }

    @Test
    void pureToggleRoutesEachDiskToItsStorageAndMergesByTheFilesStorageType() throws Exception {
        cloud(List.of("cbt", "ceph", "pure"), FeatureToggleDefinitions.OPENSTACK_PURE_INTEGRATION);
        // Volume index 1 needs a Ceph snapshot. Index 2 needs a Pure snapshot and is placed on the
        // array. Index 0 has neither and goes through CBT.
        infra.snapshotRequirementRepository().require(vm.getGuid(), volumes.get(1).id, UnderlyingStorageType.CEPH);
        infra.snapshotRequirementRepository().require(vm.getGuid(), volumes.get(2).id, UnderlyingStorageType.PURE);
        infra.storageProvider().place(volumes.get(2).id, new OpenstackStorageProvider("array", UnderlyingStorageType.PURE, ARRAY, "token"));
        List<BackupFile> full = new ArrayList<>();
        List<BackupFile> inc = new ArrayList<>();

        var exporter = fullThenIncremental(VmExportImportMode.DISK_ATTACHMENT_CHANGED_BLOCK_TRACKING, full, inc);

        // The CBT disk's files carry no storage type, hence the null entry.
        List<UnderlyingStorageType> types = Arrays.asList(null, UnderlyingStorageType.CEPH, UnderlyingStorageType.PURE);
        for (int i = 0; i < 3; i++) {
            var v = volumes.get(i);
            assertEquals(types.get(i), file(full, v.id + ".raw").getUnderlyingStorageType(), v.name);
            assertEquals(types.get(i), file(inc, v.id + ".raw.inc").getUnderlyingStorageType(), v.name);
            assertEquals(BLOCK, file(inc, v.id + ".raw.inc").getSize(), v.name);
            exporter.mergeFiles(file(full, v.id + ".raw"), file(inc, v.id + ".raw.inc"), Map.of());
            assertEquals(-1, Files.mismatch(v.file, Path.of(file(full, v.id + ".raw").getPath())), v.name);
        }
        // Four files: three raw images and one block database for the CBT disk.
        assertEquals(4, full.size(), "a block database for the CBT disk only");
        // Merging a Ceph full image with a Pure increment is refused because the two files'
        // storage types differ.
        var mixed = assertThrows(IllegalStateException.class, () -> exporter.mergeFiles(
                file(full, volumes.get(1).id + ".raw"), file(inc, volumes.get(2).id + ".raw.inc"), Map.of()));
        assertTrue(mixed.getMessage().contains("Mixed backup strategies"));
    }

    @Test
    void transferApiRoutesSendFullThenChangedBlocksThatMergeIntoTheNewerImage() throws Exception {
        cloud(List.of("ceph", "pure"));
        var providers = infra.storageProvider();
        var vms = infra.virtualMachineRepository();
        var disks = infra.virtualMachineDiskRepository();
        var snapshotManager = clients.apiFactory().createSnapshotManager();
        // The Ceph strategy is built directly with BLOCK as its block size. Only the parts the
        // transfer-API route reads are supplied; the rest are null.
        var ceph = new CephDiskExportStrategy(snapshotManager, task, new OpenStackCephOperations(vms, disks, null, providers,
                null, null, infra.cephIncrementalOperations(), null), vms, disks, providers, toggles, BLOCK);
        var pure = new PureDiskExportStrategy(snapshotManager, task, disks, providers, infra.fileSystem(),
                new OpenStackPureApiProvider(null, providers, infra.pureHttpClientFactory()),
                new OpenStackPureExportOperations(infra.fileSystem(), vms, disks));
        // Only volume index 1 ("pure") is placed on the array; "ceph" keeps no Pure placement.
        providers.place(volumes.get(1).id, new OpenstackStorageProvider("array", UnderlyingStorageType.PURE, ARRAY, "token"));
        StagingPath staging = new StagingPath(dir.toString());
        // The previous and current snapshot pairs tell the incremental calls which two storage
        // snapshots to compare.
        var previous = new ProtectedEntitySnapshot("g1", "s1");
        var current = new ProtectedEntitySnapshot("g2", "s2");

        for (var v : volumes) {
            boolean isCeph = v.name.equals("ceph");
            var vmDisk = disks.getByUuidAndVmGuid(v.id, vm.getGuid());
            // s1 is taken before the writes, so it is the older image the full export reads.
            Path older = cloud.snapshot(v.id, "s1", null).file();
            // BLOCK+10 dirties block 1. The next write at 4*BLOCK+5 dirties the trailing 1000-byte
            // partial block.
            cloud.writeVolume(v.id, BLOCK + 10, new byte[]{1, 2, 3});
            cloud.writeVolume(v.id, 4L * BLOCK + 5, new byte[]{4});
            Path newer = cloud.snapshot(v.id, "s2", null).file();
            // Each volume gets its own destination folder, so the per-volume files cannot collide.
            var dest = new FolderTransferDestination(Files.createDirectories(dir.resolve("dest-" + v.name)));

            List<BackupFile> full = isCeph ? ceph.exportFullWithTransferApi(staging, vmDisk, older.toString(), dest, true)
                    : pure.exportFullWithTransferApi(staging, vmDisk, older.toString(), dest, task, previous);
            List<BackupFile> inc = isCeph ? ceph.exportIncWithTransferApi(staging, vm, vmDisk, newer.toString(), dest, task, previous, current)
                    : pure.exportIncWithTransferApi(staging, vmDisk, newer.toString(), dest, task, previous, current);

            assertEquals(1, full.size(), "no block database: the storage's snapshots are the reference");
            var type = isCeph ? UnderlyingStorageType.CEPH : UnderlyingStorageType.PURE;
            assertEquals(List.of(type, type), List.of(full.get(0).getUnderlyingStorageType(), inc.get(0).getUnderlyingStorageType()));
            // The full export covers the whole volume, 4*65536 + 1000 = 263144 bytes.
            assertEquals(4 * BLOCK + 1000, full.get(0).getSize());
            // The increment is one full block plus the 1000-byte tail: 65536 + 1000 bytes.
            assertEquals(BLOCK + 1000, inc.get(0).getSize());
            Path cbt = dest.folder().resolve(v.id + ".cbt");
            // The expected lines are "65536 65536" for block 1 and "262144 1000" for the partial
            // tail block.
            assertEquals(BLOCK + " " + BLOCK + "\n" + 4 * BLOCK + " 1000\n", Files.readString(cbt));

            // These records point at staging paths; the map passed to mergeFiles redirects each
            // one, and the .cbt path, to the matching file in the destination folder.
            BackupFile rawFile = new BackupFile(staging.filePath(v.id + ".raw"), null, true, null);
            BackupFile incFile = new BackupFile(staging.filePath(v.id + ".raw.inc"), null, true, null);
            (isCeph ? ceph : pure).mergeFiles(rawFile, incFile, Map.of(
                    rawFile.getPath(), dest.folder().resolve(v.id + ".raw").toString(),
                    incFile.getPath(), dest.folder().resolve(v.id + ".raw.inc").toString(),
                    staging.filePath(v.id + ".cbt"), cbt.toString()));
            // After the merge, the destination's raw image must equal the newer snapshot byte for
            // byte.
            assertEquals(-1, Files.mismatch(newer, dest.folder().resolve(v.id + ".raw")));
        }
    }
}
