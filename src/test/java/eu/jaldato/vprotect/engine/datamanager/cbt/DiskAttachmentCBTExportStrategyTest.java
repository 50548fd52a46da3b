/*
 * Runs the OpenStack parallel CBT disk-attachment export strategy through a full backup and then
 * an incremental backup of a plain file used as the device. The full export writes a raw copy and
 * a CBT database into a per-VM staging directory. The files are then moved to a folder
 * destination, the database is restored from the parent backup, and one bit is flipped. The
 * incremental export then emits only the changed range together with a change list. Along the way
 * the test checks when a backup is ready for an incremental and when a merge is required.
 */
package eu.jaldato.vprotect.engine.datamanager.cbt;

import eu.jaldato.vprotect.engine.api.domain.Backup;
import eu.jaldato.vprotect.engine.api.domain.BackupFile;
import eu.jaldato.vprotect.engine.api.domain.Task;
import eu.jaldato.vprotect.engine.api.domain.protectedentities.VirtualMachine;
import eu.jaldato.vprotect.engine.api.enums.BackupFileFormat;
import eu.jaldato.vprotect.engine.api.enums.BackupType;
import eu.jaldato.vprotect.engine.api.enums.UnderlyingStorageType;
import eu.jaldato.vprotect.engine.httpapi.progressmonitor.ProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.destination.FolderCbtDatabaseConnector;
import stubs.destination.FolderTransferDestination;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.*;

class DiskAttachmentCBTExportStrategyTest {
    /**
     * The data is two whole blocks plus 10 bytes, so the third block is partial.
     */
    private static final int BLOCK = SingleThreadDiskAttachmentCbtExportStrategy.CBT_BLOCK_SIZE;

    @TempDir
    Path dir;

    @Test
    void legacyFullThenIncrementalExportThroughStagingDirectory() throws Exception {
        byte[] data = new byte[2 * BLOCK + 10];
        // A fixed seed keeps the device contents identical between runs.
        new Random(3).nextBytes(data);
        Path device = Files.write(dir.resolve("device"), data);
        FolderTransferDestination destination = new FolderTransferDestination(Files.createDirectories(dir.resolve("dest")));
        Task task = new Task();
        // The connector stages files under export/ and reads them back from the destination
        // folder; the strategy obtains it through a supplier.
        var connector = new FolderCbtDatabaseConnector(destination, dir.resolve("export"));
        var strategy = new OpenStackParallelCbtDiskAttachmentExportStrategy(() -> connector, task);
        VirtualMachine vm = new VirtualMachine();
        vm.setGuid("vm-guid");
        ProgressMonitor progress = new ProgressMonitor(data.length, task);

        Backup parent = new Backup("b1", BackupType.FULL);
        // The full export returns the raw image and then the CBT database, in that order.
        parent.getBackupFiles().addAll(strategy.exportDiskFull(vm, "d1", device.toString(), progress, null, null, task));
        assertEquals(List.of(BackupFileFormat.RAW, BackupFileFormat.CBT_DATABASE),
                parent.getBackupFiles().stream().map(BackupFile::getFormat).toList());
        Path staging = dir.resolve("export/vm-guid");
        // Files.mismatch returns -1 when the staged d1.raw equals the device byte for byte;
        // staging is export/ plus the VM guid.
        assertEquals(-1, Files.mismatch(device, staging.resolve("d1.raw")));
        assertEquals(data.length, progress.getDoneBytes());
        assertTrue(strategy.isReadyForIncremental(task, parent));
        Backup withoutDatabase = new Backup("b0", BackupType.FULL);
        withoutDatabase.getBackupFiles().add(parent.getBackupFiles().get(0));
        // A backup holding the raw file but no CBT database is not ready for an incremental.
        assertFalse(strategy.isReadyForIncremental(task, withoutDatabase));
        // Once that raw file's storage type is CEPH, the missing database no longer blocks
        // readiness.
        withoutDatabase.getBackupFiles().get(0).setUnderlyingStorageType(UnderlyingStorageType.CEPH);
        assertTrue(strategy.isReadyForIncremental(task, withoutDatabase), "another storage's disk needs no database");

        // The server moves the staged files to the destination; the next backup restores the database.
        for (BackupFile file : parent.getBackupFiles()) {
            Path staged = Path.of(file.getPath());
            Files.move(staged, destination.folder().resolve(staged.getFileName()));
        }
        Backup current = new Backup("b2", BackupType.INCREMENTAL);
        // With the database moved out of staging and not yet restored, an incremental export
        // throws IllegalStateException.
        assertThrows(IllegalStateException.class,
                () -> strategy.exportDiskIncremental(vm, "d1", device.toString(), null, null, null));
        strategy.restoreRequiredFiles(parent, current, vm);
        // Flipping one bit at offset 2*BLOCK dirties only the third block, which holds just 10
        // bytes.
        data[2 * BLOCK] ^= 1;
        Files.write(device, data);
        List<BackupFile> inc = strategy.exportDiskIncremental(vm, "d1", device.toString(), null, null, null);

        assertEquals(List.of(BackupFileFormat.RAW_INC, BackupFileFormat.CBT_DATABASE_INC, BackupFileFormat.CBT_DISK_ATTACHMENT),
                inc.stream().map(BackupFile::getFormat).toList());
        // The change list has a single line with offset and length, here 2*BLOCK and 10.
        assertEquals(List.of(2 * BLOCK + " 10"), Files.readAllLines(staging.resolve("d1.cbt")));
        // raw.inc holds only the bytes of the changed range, which are the device's last 10 bytes.
        assertArrayEquals(Arrays.copyOfRange(data, 2 * BLOCK, data.length), Files.readAllBytes(staging.resolve("d1.raw.inc")));
        // A chain of full plus incremental needs a merge; the full backup alone does not.
        assertTrue(strategy.isMergeRequired(List.of(parent, current)));
        assertFalse(strategy.isMergeRequired(List.of(parent)));
    }
}
