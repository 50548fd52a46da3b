/*
 * Tests the factory that assembles an OpenStack InstanceBackup from central-server repositories
 * rooted in a temporary directory, a file system, a toggle client, the VM, backup, task and
 * hypervisor manager. create makes the staging directory, fills in disks and the export mode, sums
 * the expected full-export size and decides whether direct data transfer applies. A second adapter
 * lists the instance's images. Further tests show how the destination and the backup rule choose
 * between a guid-only and a name-plus-guid staging directory, and that NIO_MIGRATION decides
 * whether the staging path goes through the injected FileSystem.
 */
package eu.jaldato.vprotect.engine.integration.openstack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.jaldato.vprotect.engine.api.domain.Backup;
import eu.jaldato.vprotect.engine.api.domain.BackupDestination;
import eu.jaldato.vprotect.engine.api.domain.BackupRule;
import eu.jaldato.vprotect.engine.api.domain.HypervisorManager;
import eu.jaldato.vprotect.engine.api.domain.OpenStackSettings;
import eu.jaldato.vprotect.engine.api.domain.RuleBackupDestination;
import eu.jaldato.vprotect.engine.api.domain.Task;
import eu.jaldato.vprotect.engine.api.domain.VirtualMachineDisk;
import eu.jaldato.vprotect.engine.api.domain.protectedentities.VirtualMachine;
import eu.jaldato.vprotect.engine.api.dto.NameAndGuid;
import eu.jaldato.vprotect.engine.api.enums.BackupDestinationType;
import eu.jaldato.vprotect.engine.api.enums.BackupType;
import eu.jaldato.vprotect.engine.api.enums.VirtualMachineDiskType;
import eu.jaldato.vprotect.engine.api.enums.VmExportImportMode;
import eu.jaldato.vprotect.engine.common.properties.NodePropertiesFetcher;
import eu.jaldato.vprotect.engine.shared.registry.FileSystem;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.domain.ExportTransferDecision.Reason;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.domain.InstanceBackup;

import featuretoggle.FeatureToggleDefinitions;

import io.swagger.client.model.BackupLocation.RoleTypeEnum;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.server.CentralServerRepositories;
import stubs.server.NioFileSystem;
import stubs.toggle.InMemoryToggleClient;

class InstanceBackupRepositoryAdapterTest {
    @TempDir
    Path dir;

    private CentralServerRepositories repositories;
    private final VirtualMachine vm = new VirtualMachine();
    private final Task task = new Task();
    private final HypervisorManager manager = new HypervisorManager();
    private final FileSystem nio = new NioFileSystem();

    @BeforeEach
    void setUp() {
        // Repositories are rooted in the temp dir, so staging directories appear under it.
        repositories = new CentralServerRepositories(dir.toString());
        vm.setGuid("vm-guid");
        vm.setName("web server");
        manager.setVmExportImportMode(VmExportImportMode.DISK_ATTACHMENT);
        manager.setOpenStackSettings(new OpenStackSettings(true, false));
        task.setHypervisorManager(manager);
    }

    /**
     * Some tests point the node properties system property at a file; clearing it after each test
     * keeps later tests on the default.
     */
    @AfterEach
    void clearNodeProperties() {
        System.clearProperty(NodePropertiesFetcher.PROPERTIES_FILE);
    }

    /**
     * Each call builds a fresh adapter and passes only the listed toggles to the in-memory toggle
     * client.
     */
    private InstanceBackupRepositoryAdapter adapter(Backup backup, FileSystem fileSystem, FeatureToggleDefinitions... toggles) {
        return InstanceBackupRepositoryAdapter.of(repositories, fileSystem, new InMemoryToggleClient(toggles), vm, backup, task, manager);
    }

    /**
     * A null mode makes the adapter use the manager's DISK_ATTACHMENT mode, as the first test
     * shows.
     */
    private InstanceBackup create(VmExportImportMode mode) {
        Backup backup = new Backup("backup-guid", BackupType.FULL);
        backup.setVmExportImportMode(mode);
        return adapter(backup, nio).create();
    }

    @Test
    void createsInstanceBackupWithDisksImagesAndTransferDecision() throws Exception {
        var disks = repositories.virtualMachineDisk();
        disks.save("vm-guid", disk("c1", 10, false, VirtualMachineDiskType.OPENSTACK_CINDER));
        disks.save("vm-guid", disk("c2", 20, true, VirtualMachineDiskType.OPENSTACK_CINDER));
        disks.save("vm-guid", disk("g1", 5, false, VirtualMachineDiskType.OPENSTACK_GLANCE));

        InstanceBackup instance = create(null);

        // The staging directory is the repository root plus the VM guid.
        assertTrue(Files.isDirectory(dir.resolve("vm-guid")));
        assertEquals(VmExportImportMode.DISK_ATTACHMENT, instance.exportMode());
        // A disk excluded from backup is still kept in the instance, with a flag set.
        assertTrue(instance.disk("c1").isPresent() && instance.disk("c2").orElseThrow().excludedFromBackup());
        // Only c1's 10 counts: c2's 20 is excluded from backup, and the Glance entry g1's 5 is not
        // counted.
        assertEquals(10, instance.expectedFullExportBytes());
        // Without the node property that enables direct transfer, the reason is
        // MASTER_TOGGLE_DISABLED.
        assertEquals(Reason.MASTER_TOGGLE_DISABLED, instance.transferDecision().reason());
        // Image listing is built with a null backup, and the Glance-type disk g1 comes back as the
        // only image.
        instance.addImages(adapter(null, nio).listImagesByInstance(instance));
        assertEquals(List.of("g1"), instance.images().stream().map(image -> image.id().uuid()).toList());

        // Writing datatransfer.direct.enabled = true to a file and pointing the system property at
        // it turns the master switch on.
        Path properties = Files.writeString(dir.resolve("node.properties"), "datatransfer.direct.enabled = true\n");
        System.setProperty(NodePropertiesFetcher.PROPERTIES_FILE, properties.toString());
        assertEquals(Reason.SUPPORTED_CAPABILITY, create(null).transferDecision().reason());
        // With the switch on, disk attachment gives SUPPORTED_CAPABILITY and SSH transfer gives
        // NO_SUPPORTED_CAPABILITY.
        assertEquals(Reason.NO_SUPPORTED_CAPABILITY, create(VmExportImportMode.SSH_TRANSFER).transferDecision().reason());
    }

    @Test
    void rubrikDestinationOrSecondaryRuleDestinationGivesVmNamedContainer() {
        var destinations = repositories.backupDestination();
        destinations.save(new BackupDestination("fs", "fs", BackupDestinationType.FILESYSTEM));
        destinations.save(new BackupDestination("rubrik", "rubrik", BackupDestinationType.RUBRIK));
        task.setBackupDestination(new NameAndGuid("fs"));
        task.setBackupRule(new BackupRule(List.of(new RuleBackupDestination(RoleTypeEnum.PRIMARY, new NameAndGuid("rubrik")))));
        // The task destination is a filesystem and Rubrik is only the primary rule target, so the
        // directory stays guid-only.
        assertEquals(dir + "/vm-guid", create(null).stagingPath().directory());

        task.setBackupRule(new BackupRule(List.of(new RuleBackupDestination(RoleTypeEnum.SECONDARY, new NameAndGuid("rubrik")))));
        // Rubrik as a secondary rule target switches to a name-based directory: the VM name with
        // its space replaced by an underscore, then an underscore and the guid.
        assertEquals(dir + "/web_server_vm-guid", create(null).stagingPath().directory());

        task.setBackupRule(null);
        task.setBackupDestination(new NameAndGuid("rubrik"));
        // With no rule, a Rubrik task destination also gives the name-based directory.
        assertEquals(dir + "/web_server_vm-guid", create(null).stagingPath().directory());
    }

    @Test
    void nioToggleRoutesStagingDirectoryThroughInjectedFileSystem() {
        List<String> asked = new ArrayList<>();
        // FileSystem is implemented by a lambda taking first and more; this one records each first
        // segment and then delegates to the NIO file system.
        FileSystem recording = (first, more) -> {
            asked.add(first);
            return nio.getPath(first, more);
        };
        Backup backup = new Backup("backup-guid", BackupType.INCREMENTAL);
        adapter(backup, recording).create();
        // Without NIO_MIGRATION the injected file system is never consulted.
        assertEquals(List.of(), asked);

        InstanceBackup instance = adapter(backup, recording, FeatureToggleDefinitions.NIO_MIGRATION).create();
        // With the toggle on, it is asked exactly once, for the staging directory.
        assertEquals(List.of(instance.stagingPath().directory()), asked);
    }

    private static VirtualMachineDisk disk(String uuid, long size, boolean excluded, VirtualMachineDiskType type) {
        // The guid is the uuid plus "-guid", and the uuid is also used as the name.
        return new VirtualMachineDisk(uuid + "-guid", uuid, uuid, size, true, excluded, type);
    }
}
