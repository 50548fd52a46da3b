/*
 * Runs the full and incremental disk-attachment exports of an OpenStack VM against an in-memory
 * cloud, proxy VM and folder destination. `cloud` builds the shared fixture: three attached
 * volumes with seeded random content, where the last one is excluded, and the proxy VM sits in a
 * separate project. `instance` describes which disks a backup covers. `fullService` and `exporter`
 * then build the services under test from that shared state, so `cloud` must run first in every
 * test. The tests check four things: full then changed-block export, merging an increment back
 * into the full image, client rescoping for multiattach volumes by Nova microversion, and cleanup
 * after an export fails.
 */
package eu.jaldato.vprotect.engine.virtualprovider.openstack.export;

import eu.jaldato.vprotect.engine.api.domain.Backup;
import eu.jaldato.vprotect.engine.api.domain.BackupFile;
import eu.jaldato.vprotect.engine.api.domain.ProtectedEntitySnapshot;
import eu.jaldato.vprotect.engine.api.domain.Task;
import eu.jaldato.vprotect.engine.api.domain.protectedentities.VirtualMachine;
import eu.jaldato.vprotect.engine.api.dto.NameAndGuid;
import eu.jaldato.vprotect.engine.api.enums.BackupFileFormat;
import eu.jaldato.vprotect.engine.api.enums.BackupType;
import eu.jaldato.vprotect.engine.api.enums.VmExportImportMode;
import eu.jaldato.vprotect.engine.datamanager.cbt.SingleThreadDiskAttachmentCbtExportStrategy;
import eu.jaldato.vprotect.engine.datatransfer.destination.EngineTransferApi;
import eu.jaldato.vprotect.engine.integration.openstack.OpenstackDiskOperationsAdapter;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model.OpenstackSettings;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.domain.ExportTransferDecision;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.domain.InstanceBackup;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.domain.InstanceId;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.domain.StagingPath;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.volume.AttachedVolumeExporter;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.volume.OpenstackDiskAttachmentExporterFactory;

import featuretoggle.FeatureToggleDefinitions;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;
import stubs.destination.FolderCbtDatabaseConnector;
import stubs.destination.FolderTransferDestination;
import stubs.openstack.InMemoryClientFactory;
import stubs.openstack.InMemoryCloud;
import stubs.openstack.InMemoryConnectorProvider;
import stubs.openstack.InMemoryOpenstackInfra;
import stubs.openstack.InMemorySnapshotOperations;
import stubs.openstack.OpenstackRepositories;
import stubs.proxyvm.DiskOperatorStandIn;
import stubs.server.SleepingThreadOps;
import stubs.toggle.InMemoryToggleClient;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DiskAttachmentExportServicesTest {
    /**
     * Each volume is exactly four CBT blocks, so a write inside one block should produce an
     * increment of exactly BLOCK bytes.
     */
    private static final int BLOCK = SingleThreadDiskAttachmentCbtExportStrategy.CBT_BLOCK_SIZE;
    /**
     * Changed-block-tracking mode is used for every instance backup and exporter built here.
     */
    private static final VmExportImportMode CBT = VmExportImportMode.DISK_ATTACHMENT_CHANGED_BLOCK_TRACKING;

    @TempDir
    Path tmp;
    private InMemoryCloud cloud;
    private InMemoryClientFactory clients;
    private InMemoryOpenstackInfra infra;
    private InMemoryToggleClient toggles;
    private InMemorySnapshotOperations snapshots;
    /**
     * The task is shared, so the snapshot operations and every service built in one test use the
     * same snapshot strategy.
     */
    private final Task task = new Task();
    private final VirtualMachine vm = new VirtualMachine();
    /**
     * Volumes are kept in creation order a, b, c. Index 2 is always the excluded volume c.
     */
    private final List<InMemoryCloud.CloudVolume> volumes = new ArrayList<>();

    /** A VM in its own project with volumes a, b and an excluded c; the proxy VM lives in another project. */
    private void cloud(boolean multiattach, FeatureToggleDefinitions... enabled) {
        cloud = new InMemoryCloud(tmp.resolve("cloud"));
        var vmProject = cloud.addProject("tenant");
        var server = cloud.addServer("vm", vmProject.id());
        // The proxy is created in a project of its own ("backup"), separate from the VM's project.
        var proxy = cloud.addServer("proxy", cloud.addProject("backup").id());
        for (String name : List.of("a", "b", "c")) {
            byte[] data = new byte[4 * BLOCK];
            // Seeding with the name's hash gives each volume fixed but different content on every
            // run.
            new Random(name.hashCode()).nextBytes(data);
            var volume = cloud.addVolume(name, vmProject.id(), data, multiattach);
            cloud.attach(server.id, volume.id);
            volumes.add(volume);
        }
        vm.setGuid("vm-guid");
        vm.setUuid(server.id);
        vm.setName("vm");
        vm.setProject(new NameAndGuid(vmProject.id(), "tenant"));
        toggles = new InMemoryToggleClient(enabled);
        clients = new InMemoryClientFactory(cloud, vmProject.id());
        // The same connector instance is set directly and returned by the factory, so every export
        // step sees one block database under tmp/export.
        var connector = new FolderCbtDatabaseConnector(new FolderTransferDestination(tmp.resolve("destination")), tmp.resolve("export"));
        infra = new InMemoryOpenstackInfra(cloud).setToggleClient(toggles).setThreadOps(new SleepingThreadOps())
                .setNodeRepository(new OpenstackRepositories.Node("node", proxy.id))
                .setDiskOperations(OpenstackDiskOperationsAdapter.of(new DiskOperatorStandIn()))
                .setCbtDatabaseConnector(connector).setCbtDatabaseConnectorFactory(() -> connector);
        // Snapshots use the task's strategy, so snapshots made here match those made by the
        // services built with the same task.
        snapshots = new InMemorySnapshotOperations(cloud, task.getSnapshotStrategy());
    }

    /**
     * Builds the backup description for the VM and adds the volumes from index firstDisk onward;
     * for example, firstDisk 1 leaves out volume a even though it is still attached. The flag set
     * only for "c" is what makes c come out as EXCLUDED_DISK in both export types.
     */
    private InstanceBackup instance(BackupType type, int firstDisk) {
        var id = new InstanceId(vm.getUuid(), vm.getGuid());
        var staging = new StagingPath(tmp.resolve("export").resolve(vm.getGuid()).toString());
        // A staging decision makes the exports write under tmp/export/vm-guid instead of sending
        // data straight to a destination.
        var decision = ExportTransferDecision.staging(ExportTransferDecision.Reason.MASTER_TOGGLE_DISABLED);
        var instance = type == BackupType.FULL ? InstanceBackup.full(id, "full", staging, false, CBT, "hvm", decision)
                : InstanceBackup.incremental(id, "inc", staging, false, CBT, "hvm", decision);
        for (int i = firstDisk; i < volumes.size(); i++) {
            var v = volumes.get(i);
            instance.addDisk(v.id, "guid-" + v.name, v.name, InMemoryCloud.size(v.file), true, v.name.equals("c"), true);
        }
        return instance;
    }

    private FullDiskAttachmentExportService fullService() {
        return new FullDiskAttachmentExportService(clients.apiFactory(), task, new InMemoryConnectorProvider(cloud), clients,
                toggles, infra, new OpenstackSettings(false, false), EngineTransferApi.unsupported());
    }

    /**
     * The incremental test keeps this exporter and calls its mergeFiles, so one instance both
     * writes and merges the increment.
     */
    private AttachedVolumeExporter exporter() {
        return OpenstackDiskAttachmentExporterFactory.create(clients.apiFactory(), task, toggles, clients, infra,
                new OpenstackSettings(false, false), EngineTransferApi.unsupported(), CBT);
    }

    /**
     * Finds a file by path suffix. It throws NoSuchElementException when nothing matches, which
     * fails the test at that lookup.
     */
    private static BackupFile file(List<BackupFile> files, String path) {
        return files.stream().filter(f -> f.getPath().endsWith(path)).findFirst().orElseThrow();
    }

    @ParameterizedTest(name = "parallel={0}")
    @ValueSource(booleans = {false, true})
    void exportsFullThenOnlyTheChangedBlocks(boolean parallel) throws Exception {
        var autoscan = FeatureToggleDefinitions.OPENSTACK_AUTH_DOMAIN_AUTOSCAN;
        // The parallel case also turns on the new volume attacher and the Pure integration toggle,
        // so both attach paths must give the same files.
        cloud(false, parallel ? new FeatureToggleDefinitions[]{autoscan, FeatureToggleDefinitions.OPENSTACK_NEW_VOLUME_ATTACHER,
                FeatureToggleDefinitions.OPENSTACK_PURE_INTEGRATION}
                : new FeatureToggleDefinitions[]{autoscan});
        var a = volumes.get(0);
        // This full snapshot is later passed to the incremental export as the reference point for
        // changed blocks.
        var fullSnapshot = snapshots.create(vm, new Backup("full", BackupType.FULL));

        List<BackupFile> full = fullService().exportDisks(vm, fullSnapshot, instance(BackupType.FULL, 0));

        // Volumes a and b must come out byte-identical to their backing files.
        for (var v : volumes.subList(0, 2)) {
            assertArrayEquals(Files.readAllBytes(v.file), Files.readAllBytes(Path.of(file(full, v.id + ".raw").getPath())));
        }
        BackupFile excluded = file(full, volumes.get(2).id + ".raw");
        assertEquals(BackupFileFormat.EXCLUDED_DISK, excluded.getFormat());
        // The excluded disk still gets a file entry, but the file is empty.
        assertEquals(0, Files.size(Path.of(excluded.getPath())));
        assertEquals(3, cloud.volumes().size(), "volumes made from snapshots are removed");
        // Every server other than the VM, including the proxy, must end with no volumes attached.
        assertTrue(cloud.servers().stream().allMatch(s -> s.name.equals("vm") || s.volumeIds.isEmpty()));

        // Bytes BLOCK+5 to BLOCK+7 all fall inside block 1 (bytes BLOCK to 2*BLOCK-1), so exactly
        // one block of a changes.
        cloud.writeVolume(a.id, BLOCK + 5, new byte[]{1, 2, 3});
        var exporter = exporter();
        var incremental = new IncrementalDiskAttachmentExportService(clients.apiFactory(), snapshots, task, exporter, toggles)
                .export(vm, new Backup("inc", BackupType.INCREMENTAL), fullSnapshot, instance(BackupType.INCREMENTAL, 0));

        BackupFile increment = file(incremental, a.id + ".raw.inc");
        // The increment of a holds just the single changed block.
        assertEquals(BLOCK, Files.size(Path.of(increment.getPath())));
        // Volume b was not written, so its increment file exists but is empty.
        assertEquals(0, Files.size(Path.of(file(incremental, volumes.get(1).id + ".raw.inc").getPath())));
        assertEquals(BackupFileFormat.EXCLUDED_DISK, file(incremental, volumes.get(2).id + ".raw").getFormat());
        // The merge writes the increment into the full file in place, which afterwards must equal
        // a's current content.
        exporter.mergeFiles(file(full, a.id + ".raw"), increment, Map.of());
        assertArrayEquals(Files.readAllBytes(a.file), Files.readAllBytes(Path.of(file(full, a.id + ".raw").getPath())));
        assertEquals(3, cloud.volumes().size());
    }

    @ParameterizedTest(name = "header={0} rescoped={1}")
    @CsvSource({",true", "2.53,true", "2.79,false"})
    void rescopesTheClientForMultiattachVolumesOnlyBelowTheMinimumMicroversion(String header, boolean rescoped) {
        cloud(true, FeatureToggleDefinitions.OPENSTACK_NOVA_MICROVERSION_ORCHESTRATION_ROUTER);
        cloud.setNovaMicroversion(header);
        // a and b are detached so only the multiattach volume c stays attached, matching
        // instance(FULL, 2), which lists only c.
        cloud.detach(vm.getUuid(), volumes.get(0).id);
        cloud.detach(vm.getUuid(), volumes.get(1).id);

        var files = fullService().exportDisks(vm, new ProtectedEntitySnapshot("s", "s"), instance(BackupType.FULL, 2));

        // c is excluded, so no disk file is produced; only the client's microversion is under
        // test.
        assertEquals(List.of(), files.stream().filter(BackupFile::isDisk).toList());
        // The Nova microversion is set to the service's minimum only when rescoping happened;
        // otherwise it stays null.
        assertEquals(rescoped ? FullDiskAttachmentExportService.MULTIATTACH_MIN_VERSION : null, clients.novaMicroversion());
    }

    @Test
    void aDiskMissingFromTheInstanceBackupAbortsTheExportAndTheNewSnapshotIsRemoved() {
        cloud(false);
        var fullSnapshot = snapshots.create(vm, new Backup("full", BackupType.FULL));
        int snapshotsBefore = cloud.snapshots().size();

        // Volume a is still attached to the VM but missing from the backup description, so both
        // exports fail with NoSuchElementException.
        assertThrows(NoSuchElementException.class, () -> fullService().exportDisks(vm, fullSnapshot, instance(BackupType.FULL, 1)));
        assertThrows(NoSuchElementException.class, () -> new IncrementalDiskAttachmentExportService(clients.apiFactory(),
                snapshots, task, exporter(), toggles).export(vm, new Backup("inc", BackupType.INCREMENTAL), fullSnapshot,
                instance(BackupType.INCREMENTAL, 1)));

        // The snapshot count is unchanged, so any snapshot the failed exports made has been
        // removed.
        assertEquals(snapshotsBefore, cloud.snapshots().size());
        // No temporary volumes made during the failed exports remain either.
        assertEquals(3, cloud.volumes().size());
    }
}
