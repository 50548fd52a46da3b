/*
 * Exports an attached volume with changed-block tracking and merges increments back into full
 * images. A full export streams the volume through a full reader into a raw image and gives the
 * reader the path of a new block database. An incremental export needs restoreRequiredFiles to
 * have put the parent's block database in staging first; it copies that database and reads through
 * an incremental reader, which also yields a block list. mergeIncrement later replays an
 * increment's blocks into a restored full image using that list. Subclasses supply the connector
 * that gives staging paths and reaches stored backups.
 */
package eu.jaldato.vprotect.engine.datamanager.cbt;

import eu.jaldato.vprotect.datatransfer.api.GenericIncrementalReaders;
import eu.jaldato.vprotect.datatransfer.genericincremental.reader.GenericIncrementalReader;
import eu.jaldato.vprotect.engine.datamanager.DiskAttachmentExportStrategy;
import eu.jaldato.vprotect.engine.api.domain.Backup;
import eu.jaldato.vprotect.engine.api.domain.BackupFile;
import eu.jaldato.vprotect.engine.api.domain.ProtectedEntitySnapshot;
import eu.jaldato.vprotect.engine.api.domain.Task;
import eu.jaldato.vprotect.engine.api.domain.protectedentities.VirtualMachine;
import eu.jaldato.vprotect.engine.api.enums.BackupFileFormat;
import eu.jaldato.vprotect.engine.httpapi.progressmonitor.ProgressMonitor;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Changed-block export of an attached volume; the variants differ only in how they reach the block
 * databases. A full export writes {@code <uuid>.raw} and {@code <uuid>.db}; an incremental one
 * writes {@code <uuid>.raw.inc}, {@code <uuid>.db.inc} and {@code <uuid>.cbt}, all in the VM's
 * staging directory.
 */
public abstract class DiskAttachmentCBTExportStrategy implements DiskAttachmentExportStrategy {
    private static final Logger log = LogManager.getLogger(DiskAttachmentCBTExportStrategy.class);
    /**
     * Both full and incremental databases count, so a parent that is itself an increment still
     * supplies a reference for the next one.
     */
    private static final Set<BackupFileFormat> DATABASE_FORMATS =
            Set.of(BackupFileFormat.CBT_DATABASE, BackupFileFormat.CBT_DATABASE_INC);

    protected final Task task;

    protected DiskAttachmentCBTExportStrategy(Task task) {
        this.task = task;
    }

    /**
     * Every method calls this afresh rather than caching the result, so a per-thread subclass
     * hands each worker its own connector.
     */
    protected abstract CbtDatabaseConnector connector();

    /**
     * Puts the block database of the disk's previous backup at path, the reference of the next
     * incremental read.
     */
    public void prepareCbtDatabaseFile(String diskGuid, String path) throws IOException {
        connector().copyLatestDatabase(diskGuid, Path.of(path));
    }

    @Override
    @SneakyThrows
    public List<BackupFile> exportDiskFull(VirtualMachine vm, String diskUuid, String targetPath, ProgressMonitor progressMonitor,
                                           ProtectedEntitySnapshot previousSnapshot, ProtectedEntitySnapshot currentSnapshot, Task task) {
        Path staging = connector().stagingDirectory(vm);
        Path raw = staging.resolve(diskUuid + ".raw");
        Path database = staging.resolve(diskUuid + ".db");
        log.info("Full export of disk {} from {}", diskUuid, targetPath);
        // The block database path goes to the reader together with the volume. If anything fails,
        // both outputs are deleted so no partial pair remains in staging.
        try (GenericIncrementalReader reader = GenericIncrementalReaders.full()
                .disk(Path.of(targetPath), SingleThreadDiskAttachmentCbtExportStrategy.CBT_BLOCK_SIZE, database).diskReader()) {
            copy(reader, raw, progressMonitor);
        } catch (Exception exception) {
            deleteAll(raw, database);
            // @SneakyThrows lets the caught Exception, checked or not, propagate without a throws
            // clause.
            throw exception;
        }
        // Sizes are read from disk after the reader and stream have closed; only the raw image is
        // marked mountable.
        return List.of(backupFile(raw, BackupFileFormat.RAW, true), backupFile(database, BackupFileFormat.CBT_DATABASE, false));
    }

    /**
     * Needs the parent's block database in the staging directory (see restoreRequiredFiles).
     */
    @Override
    @SneakyThrows
    public List<BackupFile> exportDiskIncremental(VirtualMachine vm, String diskUuid, String targetPath, ProgressMonitor progressMonitor,
                                                  ProtectedEntitySnapshot previousSnapshot, ProtectedEntitySnapshot currentSnapshot) {
        Path staging = connector().stagingDirectory(vm);
        Path reference = staging.resolve(diskUuid + ".db");
        // restoreRequiredFiles must have run for this VM first, because the parent's database is
        // the reference the increment is computed against.
        if (!Files.exists(reference)) {
            throw new IllegalStateException("No block database of the parent backup for disk " + diskUuid);
        }
        Path raw = staging.resolve(diskUuid + ".raw.inc");
        Path database = staging.resolve(diskUuid + ".db.inc");
        Path metadata = staging.resolve(diskUuid + ".cbt");
        log.info("Incremental export of disk {} from {}", diskUuid, targetPath);
        // The reader works on a copy, so the parent's <uuid>.db stays as it was, and any .db.inc
        // left by an earlier attempt is replaced.
        Files.copy(reference, database, StandardCopyOption.REPLACE_EXISTING);
        try (GenericIncrementalReader reader = GenericIncrementalReaders.incremental()
                .disk(Path.of(targetPath), SingleThreadDiskAttachmentCbtExportStrategy.CBT_BLOCK_SIZE, database).diskReader()) {
            copy(reader, raw, progressMonitor);
            // The block list is written only after the whole increment has been copied;
            // mergeIncrement needs it beside the .raw.inc.
            Files.write(metadata, reader.changedBlockMetadata().orElseThrow(
                    () -> new IllegalStateException("Changed block metadata is unavailable for disk " + diskUuid)));
        } catch (Exception exception) {
            // Same cleanup as the full export, covering all three outputs.
            deleteAll(raw, database, metadata);
            throw exception;
        }
        return List.of(backupFile(raw, BackupFileFormat.RAW_INC, true),
                backupFile(database, BackupFileFormat.CBT_DATABASE_INC, false),
                backupFile(metadata, BackupFileFormat.CBT_DISK_ATTACHMENT, false));
    }

    /**
     * Puts each block database of the parent backup into the VM's staging directory as
     * {@code <uuid>.db}.
     */
    @Override
    @SneakyThrows
    public void restoreRequiredFiles(Backup parentBackup, Backup currentBackup, VirtualMachine protectedEntity) {
        Path staging = connector().stagingDirectory(protectedEntity);
        for (BackupFile file : parentBackup.getBackupFiles()) {
            if (DATABASE_FORMATS.contains(file.getFormat())) {
                // Example: a parent file abc.db.inc lands as staging/abc.db, the name
                // exportDiskIncremental looks for.
                connector().restoreBackupFile(file, staging.resolve(diskUuid(file) + ".db"));
            }
        }
    }

    /**
     * Ready when every disk image of the parent backup that this strategy wrote (one carrying no
     * storage type; Ceph and Pure tag theirs) has its block database beside it.
     */
    @Override
    public boolean isReadyForIncremental(Task task, Backup parentBackup) {
        // Without a parent there is no reference database, so only a full export is possible.
        if (parentBackup == null) {
            return false;
        }
        Set<String> withDatabase = parentBackup.getBackupFiles().stream()
                .filter(file -> DATABASE_FORMATS.contains(file.getFormat()))
                .map(DiskAttachmentCBTExportStrategy::diskUuid)
                .collect(Collectors.toSet());
        // A parent with no such disk image passes, because allMatch on an empty stream is true.
        // Example: abc.raw with abc.db is ready; xyz.raw.inc with no xyz.db or xyz.db.inc is not.
        return parentBackup.getBackupFiles().stream()
                .filter(file -> file.isDisk() && file.getUnderlyingStorageType() == null)
                .allMatch(file -> withDatabase.contains(diskUuid(file)));
    }

    /**
     * Writes each block listed in the increment's {@code .cbt} into the full image at its offset.
     * restoredFiles maps a backup file's path to the local copy; a path not in it is used as is.
     */
    @Override
    public void mergeFiles(BackupFile fullBackupFile, BackupFile incrementalBackupFile, Map<String, String> restoredFiles) throws IOException {
        mergeIncrement(fullBackupFile, incrementalBackupFile, restoredFiles);
    }

    /**
     * The merge of mergeFiles, shared with the strategies that write the same block format (Ceph, Pure).
     */
    public static void mergeIncrement(BackupFile fullBackupFile, BackupFile incrementalBackupFile, Map<String, String> restoredFiles) throws IOException {
        Path full = local(fullBackupFile.getPath(), restoredFiles);
        Path increment = local(incrementalBackupFile.getPath(), restoredFiles);
        // Example: /b/abc.raw.inc gives /b/abc.cbt, which is then mapped through restoredFiles
        // like the others; the increment path must end in .raw.inc for this to point at the block
        // list.
        Path metadata = local(incrementalBackupFile.getPath().replaceFirst("\\.raw\\.inc$", ".cbt"), restoredFiles);
        // The full image is opened for writing without create or truncate, so it must already
        // exist; regions not listed keep their bytes, and a block past its end extends it.
        try (FileChannel in = FileChannel.open(increment, StandardOpenOption.READ);
             FileChannel out = FileChannel.open(full, StandardOpenOption.WRITE)) {
            // Read offset into the increment, where blocks are packed back to back in list order.
            long position = 0;
            for (String line : Files.readAllLines(metadata, StandardCharsets.UTF_8)) {
                if (line.isBlank()) {
                    continue;
                }
                // Each non-blank line is "<offset> <length>"; extra tokens are ignored, while a
                // missing or non-numeric token throws.
                String[] block = line.trim().split("\\s+");
                long offset = Long.parseLong(block[0]);
                ByteBuffer data = ByteBuffer.allocate(Integer.parseInt(block[1]));
                while (data.hasRemaining()) {
                    // Positional reads may return fewer bytes than asked, so the loop repeats
                    // until the buffer is full; a negative count means the increment ran out.
                    if (in.read(data, position + data.position()) < 0) {
                        throw new EOFException("Increment " + increment + " ends before block at " + offset);
                    }
                }
                // Example: with lines "0 65536" and "1048576 65536", increment bytes 0 to 65535 go
                // to offset 0, and bytes 65536 to 131071 go to offset 1048576.
                position += data.capacity();
                data.flip();
                // Writes are looped too, since one write may not drain the buffer.
                while (data.hasRemaining()) {
                    out.write(data, offset + data.position());
                }
            }
        }
    }

    private static void copy(GenericIncrementalReader reader, Path target, ProgressMonitor progressMonitor) throws IOException {
        // One CBT block per read, 65536 bytes.
        byte[] buffer = new byte[SingleThreadDiskAttachmentCbtExportStrategy.CBT_BLOCK_SIZE];
        try (OutputStream out = Files.newOutputStream(target)) {
            // A negative count ends the copy, and each chunk is written before progress is
            // counted.
            for (int count; (count = reader.read(buffer)) >= 0; ) {
                out.write(buffer, 0, count);
                // The monitor is optional; null skips progress reporting.
                if (progressMonitor != null) {
                    progressMonitor.addDoneBytes(count);
                }
            }
        }
    }

    private static BackupFile backupFile(Path path, BackupFileFormat format, boolean mountable) throws IOException {
        BackupFile backupFile = new BackupFile(path.toString(), format, mountable, null);
        backupFile.setSize(Files.size(path));
        return backupFile;
    }

    private static String diskUuid(BackupFile file) {
        // Strips .raw, .raw.inc, .db or .db.inc from the file name: /b/abc.raw.inc gives abc. A
        // .cbt name is returned unchanged.
        return Path.of(file.getPath()).getFileName().toString().replaceFirst("\\.(raw|db)(\\.inc)?$", "");
    }

    private static Path local(String path, Map<String, String> restoredFiles) {
        // Paths without a restored copy are used as given.
        return Path.of(restoredFiles.getOrDefault(path, path));
    }

    private static void deleteAll(Path... paths) {
        for (Path path : paths) {
            // Cleanup is best effort: a failed delete is logged and the loop goes on, so the
            // caller still sees the original exception.
            try {
                Files.deleteIfExists(path);
            } catch (IOException exception) {
                log.warn("Failed to delete {}", path, exception);
            }
        }
    }
}
