/*
 * Tests the direct-transfer export of one OpenStack volume. An orchestrator reads a local device
 * file and sends full and incremental images, block lists and block databases to a folder-backed
 * destination. The single-thread CBT strategy then merges each increment back into the full image.
 * The strategy's database connector reads from the same destination the orchestrator writes to, so
 * each incremental export is taken against the state the previous export recorded. The device is a
 * random file of three CBT blocks plus 1000 bytes, altered between exports by flipping single
 * bytes.
 */
package eu.jaldato.vprotect.engine.virtualprovider.openstack.export.volume.directtransfer;

import eu.jaldato.vprotect.datatransfer.destination.api.DestinationRole;
import eu.jaldato.vprotect.datatransfer.request.TransferRequest;
import eu.jaldato.vprotect.datatransfer.transfer.result.TransferResult;
import eu.jaldato.vprotect.engine.api.domain.BackupFile;
import eu.jaldato.vprotect.engine.api.domain.Task;
import eu.jaldato.vprotect.engine.api.domain.protectedentities.VirtualMachine;
import eu.jaldato.vprotect.engine.datamanager.cbt.CbtDatabaseConnector;
import eu.jaldato.vprotect.engine.datamanager.cbt.SingleThreadDiskAttachmentCbtExportStrategy;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.domain.Disk;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.domain.StagingPath;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.destination.FolderCbtDatabaseConnector;
import stubs.destination.FolderTransferDestination;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

class OpenstackDirectTransferOrchestratorTest {
    private static final int BLOCK = SingleThreadDiskAttachmentCbtExportStrategy.CBT_BLOCK_SIZE;
    /**
     * 1 GiB, far more than the 3 * BLOCK + 1000 bytes on the device, so the two full exports can
     * be told apart by the size they report.
     */
    private static final long DECLARED_SIZE = 1L << 30;

    @TempDir
    Path dir;
    /**
     * Every file the destination receives is named after it, such as uuid.raw and uuid.cbt, so the
     * temp-directory check matches only this disk's files.
     */
    private final String uuid = UUID.randomUUID().toString();
    private Path device;
    private Path staging;
    private FolderTransferDestination destination;
    private SingleThreadDiskAttachmentCbtExportStrategy strategy;

    @BeforeEach
    void setUp() throws Exception {
        // Three full blocks and a 1000-byte partial block, so the last changed range comes out
        // shorter than BLOCK.
        byte[] data = new byte[3 * BLOCK + 1000];
        new Random(7).nextBytes(data);
        device = Files.write(dir.resolve("device"), data);
        staging = Files.createDirectories(dir.resolve("staging"));
        destination = new FolderTransferDestination(Files.createDirectories(dir.resolve("dest")));
        // The connector reads from the same destination the orchestrator writes to, so an
        // incremental export finds the block database the previous export left there.
        strategy = new SingleThreadDiskAttachmentCbtExportStrategy(new FolderCbtDatabaseConnector(destination, dir), new Task());
    }

    /**
     * The strategy field is read at each call, so reassigning it changes what orchestrators built
     * afterwards use.
     */
    private OpenstackDirectTransferOrchestrator orchestrator(FolderTransferDestination api) {
        Disk disk = new Disk(uuid, "disk-guid", "vol", new StagingPath(staging.toString()), DECLARED_SIZE, true, false, true);
        return new OpenstackDirectTransferOrchestrator(disk, device.toString(), api, strategy);
    }

    @Test
    void fullThenIncrementalThenMergeRebuildsNewerImage() throws Exception {
        OpenstackDirectTransferOrchestrator orchestrator = orchestrator(destination);
        long actualSize = Files.size(device);
        // The netbackup full export reports the bytes actually read, while the generic one below
        // reports the disk's declared size.
        assertEquals(actualSize, orchestrator.exportFullNetbackup().get(0).getSize());
        List<BackupFile> full = orchestrator.exportFullGeneric();
        assertEquals(DECLARED_SIZE, full.get(0).getSize());
        // Files.mismatch returns -1 only when both files have identical content.
        assertEquals(-1, Files.mismatch(device, destination.folder().resolve(uuid + ".raw")));

        // One byte is flipped in block 1 and the last byte in the partial block, so two ranges
        // change: BLOCK bytes at BLOCK and 1000 bytes at 3 * BLOCK, which gives an increment of
        // BLOCK + 1000 bytes.
        change(BLOCK + 5, 3 * BLOCK + 999);
        List<BackupFile> inc = orchestrator.exportIncNetbackup();
        assertEquals(BLOCK + 1000, inc.get(0).getSize());
        Path cbt = destination.folder().resolve(uuid + ".cbt");
        assertEquals(List.of(BLOCK + " " + BLOCK, 3 * BLOCK + " 1000"), Files.readAllLines(cbt));
        // Result order: index 0 is the raw increment, 1 the incremental block database and 2 the
        // block list.
        assertEquals(Files.size(cbt), inc.get(2).getSize());
        assertEquals(Files.size(destination.folder().resolve(uuid + ".db.inc")), inc.get(1).getSize());
        assertNoTemporaryFiles();
        merge(full.get(0), inc);

        // Only block 0 changes now, and blocks 1 and 3 must not come back, which shows the
        // increment is taken against the state after the first increment and not against the full
        // image.
        change(0);
        List<BackupFile> next = orchestrator.exportInc();
        // The first increment's .cbt file has been overwritten with this single range.
        assertEquals(List.of("0 " + BLOCK), Files.readAllLines(cbt));
        assertEquals(BLOCK, next.get(0).getSize());
        assertEquals(Files.size(cbt), next.get(2).getSize());
        // Applied on top of the image that already holds the first increment.
        merge(full.get(0), next);
        assertNoTemporaryFiles();
    }

    private void change(int... positions) throws Exception {
        byte[] data = Files.readAllBytes(device);
        for (int position : positions) {
            data[position] ^= 1;
        }
        Files.write(device, data);
    }

    /**
     * Merges the increment the destination holds into its full image, which then equals the device.
     */
    private void merge(BackupFile full, List<BackupFile> inc) throws Exception {
        Path image = destination.folder().resolve(uuid + ".raw");
        // Each BackupFile path is mapped to where the destination folder stored that file; Map.of
        // rejects duplicate keys, so the three paths must differ.
        strategy.mergeFiles(full, inc.get(0), Map.of(
                full.getPath(), image.toString(),
                inc.get(0).getPath(), destination.folder().resolve(uuid + ".raw.inc").toString(),
                inc.get(2).getPath(), destination.folder().resolve(uuid + ".cbt").toString()));
        assertEquals(-1, Files.mismatch(device, image));
    }

    @Test
    void missingChangedBlockMetadataAndFailedTransfersLeaveNoTemporaryFiles() throws Exception {
        orchestrator(destination).exportFullGeneric();
        // Reports success for 0 bytes without reading the request, so it writes no file and
        // records no database.
        FolderTransferDestination notReading = new FolderTransferDestination(destination.folder()) {
            @Override
            public TransferResult transferOrThrow(String description, TransferRequest request, BackupFile backupFile) {
                return new TransferResult(List.of(new TransferResult.DestinationResult(
                        DestinationRole.PRIMARY, new TransferResult.Metrics(0))));
            }
        };
        IllegalStateException missing = assertThrows(IllegalStateException.class, () -> orchestrator(notReading).exportInc());
        assertEquals("Changed block metadata is unavailable for disk " + uuid, missing.getMessage());
        assertNoTemporaryFiles();

        // The folder does not exist, so opening any target file for writing fails.
        FolderTransferDestination gone = new FolderTransferDestination(dir.resolve("missing"));
        assertThrows(IllegalStateException.class, () -> orchestrator(gone).exportFullNetbackup());
        assertThrows(IllegalStateException.class, () -> orchestrator(gone).exportIncNetbackup());
        assertNoTemporaryFiles();

        // The wrapped connector copies the database to the target before the IOException, which
        // leaves a file the export must remove.
        CbtDatabaseConnector folder = new FolderCbtDatabaseConnector(destination, dir);
        strategy = new SingleThreadDiskAttachmentCbtExportStrategy(new CbtDatabaseConnector() {
            @Override
            public Path stagingDirectory(VirtualMachine vm) {
                return folder.stagingDirectory(vm);
            }

            @Override
            public void copyLatestDatabase(String diskGuid, Path target) throws IOException {
                folder.copyLatestDatabase(diskGuid, target);
                throw new IOException("Connection reset");
            }

            @Override
            public void restoreBackupFile(BackupFile backupFile, Path target) throws IOException {
                folder.restoreBackupFile(backupFile, target);
            }
        }, new Task());
        assertThrows(RuntimeException.class, () -> orchestrator(destination).exportInc());
        assertNoTemporaryFiles();
    }

    private void assertNoTemporaryFiles() throws Exception {
        // Both listings hold directories open until the try block closes them; staging must be
        // empty, while the shared temp directory is searched only for names containing uuid.
        try (var staged = Files.list(staging); var temp = Files.list(Path.of(System.getProperty("java.io.tmpdir")))) {
            assertEquals(0, staged.count());
            assertTrue(temp.noneMatch(path -> path.getFileName().toString().contains(uuid)));
        }
    }
}
