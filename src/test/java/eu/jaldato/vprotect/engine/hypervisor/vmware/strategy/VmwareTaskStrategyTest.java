/*
 * Tests the VMware task strategy through a minimal subclass wired to VcenterStandIn. The
 * connection tests show that init creates a connector message sender and a monitor.
 * waitForConnection swaps in a new sender bound to the given state register and stops the old one,
 * and close stops the current sender, even when called before init. Other tests cover splitting
 * restored backup files into VM config files and disk files, uploading vmx and nvram files to a
 * datastore, registering the VM, and the error raised when no vmx file is given.
 */
package eu.jaldato.vprotect.engine.hypervisor.vmware.strategy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vim25.ManagedObjectReference;

import eu.jaldato.vprotect.engine.api.domain.BackupFile;
import eu.jaldato.vprotect.engine.api.domain.Hypervisor;
import eu.jaldato.vprotect.engine.api.domain.Task;
import eu.jaldato.vprotect.engine.api.domain.protectedentities.VirtualMachine;
import eu.jaldato.vprotect.engine.api.enums.BackupFileFormat;
import eu.jaldato.vprotect.engine.exception.ExternalAPIException;
import eu.jaldato.vprotect.engine.hypervisor.vmware.connector.ConnectorMessageSender;
import eu.jaldato.vprotect.engine.hypervisor.vmware.stateregister.StateRegister;
import eu.jaldato.vprotect.engine.task.domain.RestoredBackupFile;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.vmware.VcenterStandIn;

class VmwareTaskStrategyTest {
    @TempDir
    Path dir;

    /**
     * The same vCenter object fills two constructor slots, with a fixed task and VM; the host is
     * passed separately so a test can supply a null vCenter.
     */
    static class RestoreStrategy extends VmwareTaskStrategy {
        RestoreStrategy(VcenterStandIn vcenter, String host) {
            super(vcenter, "secret", vcenter, new Hypervisor("hv-1", "vcenter", host), task(), vm());
        }
    }

    private static Task task() {
        Task task = new Task();
        task.setGuid("task-1");
        return task;
    }

    private static VirtualMachine vm() {
        VirtualMachine vm = new VirtualMachine();
        vm.setGuid("vm-guid");
        return vm;
    }

    /**
     * Wraps a backup file of the given format; its path is also used as the restored location.
     */
    private static RestoredBackupFile file(String path, BackupFileFormat format) {
        return new RestoredBackupFile(BackupFile.builder().path(path).format(format).build(), path);
    }

    @Test
    void initRetriesAndClosesTheConnectorSender() throws Exception {
        try (VcenterStandIn vcenter = new VcenterStandIn()) {
            RestoreStrategy strategy = new RestoreStrategy(vcenter, vcenter.getHost());
            // close before init must not throw, even though no sender exists yet.
            strategy.close();
            // The constructor sets the transport mode string to nbdssl.
            assertEquals("nbdssl", strategy.transportModes);

            strategy.init();
            ConnectorMessageSender first = strategy.messageSender;
            assertNotNull(strategy.getMonitor());
            // The connection uuid is taken from the task guid.
            assertEquals("task-1", strategy.connectionUuid);

            StateRegister register = new StateRegister();
            // One retry: the first sender is stopped, and a new running sender bound to the passed
            // register replaces it.
            strategy.waitForConnection(register);
            ConnectorMessageSender second = strategy.messageSender;
            assertEquals(1, register.getRetryCount());
            assertTrue(first.isStopped());
            assertFalse(second.isStopped());
            assertSame(register, second.getStateRegister());

            strategy.close();
            assertTrue(second.isStopped());
        }
    }

    @Test
    void selectsConfigAndDiskFiles() {
        // A null vCenter is enough here, because selection only reads file formats.
        RestoreStrategy strategy = new RestoreStrategy(null, "unused");
        RestoredBackupFile vmx = file("a.vmx", BackupFileFormat.VM_META_VMWARE_INC);
        RestoredBackupFile nvram = file("a.nvram", BackupFileFormat.NVRAM);
        RestoredBackupFile raw = file("d.raw", BackupFileFormat.RAW);
        List<RestoredBackupFile> all = List.of(vmx, nvram, raw, file("d.raw.inc", BackupFileFormat.RAW_INC),
                file("d.db", BackupFileFormat.CBT_DATABASE), file("o.json", BackupFileFormat.VM_META_OPENSTACK));

        // Config files are vmx metadata, including the incremental form, plus NVRAM; OpenStack
        // metadata is left out.
        assertEquals(Set.of(vmx, nvram), strategy.getVmConfigFiles(all));
        // Only full RAW images count as disk files; RAW_INC and the CBT database are excluded.
        assertEquals(Set.of(raw), strategy.getVmDiskFiles(all));
    }

    @Test
    void importsVmxConfFilesAndRegistersTheVm() throws Exception {
        try (VcenterStandIn vcenter = new VcenterStandIn()) {
            // The datastore name contains a space to show it is kept as-is inside the bracketed
            // datastore prefix.
            vcenter.addDatastore("/DC1", "ds 1");
            RestoreStrategy strategy = new RestoreStrategy(vcenter, vcenter.getHost());
            // After the import the stored vmx keeps only the displayName line, while the uuid.bios
            // line is dropped.
            Path vmx = Files.writeString(dir.resolve("web.vmx"), "displayName = \"web\"\nuuid.bios = \"56 4d\"\n");
            Path nvram = Files.write(dir.resolve("web.nvram"), new byte[] {1, 2, 3});

            // Each file is uploaded into a folder named after the new VM name and keeps its own
            // file name, so web.vmx lands at [ds 1] web restored/web.vmx.
            ManagedObjectReference ref = strategy.importVmxConfFiles(Set.of(
                    file(vmx.toString(), BackupFileFormat.VM_META_VMWARE),
                    file(nvram.toString(), BackupFileFormat.NVRAM)), "web restored", "ds 1", true);

            assertEquals("VirtualMachine", ref.getType());
            assertEquals("[ds 1] web restored/web.vmx", vcenter.getRegisteredVmx(ref));
            assertEquals("displayName = \"web\"\n",
                    new String(vcenter.getFile("[ds 1] web restored/web.vmx"), StandardCharsets.UTF_8));
            assertArrayEquals(new byte[] {1, 2, 3}, vcenter.getFile("[ds 1] web restored/web.nvram"));

            // An empty file set fails with "Missing vmx file", even though the named datastore
            // does not exist either.
            ExternalAPIException empty = assertThrows(ExternalAPIException.class,
                    () -> strategy.importVmxConfFiles(Set.of(), "web", "no such datastore", false));
            assertEquals("Missing vmx file", empty.getMessage());
        }
    }
}
