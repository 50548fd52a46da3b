/*
 * Exports one OpenStack disk to the backup destinations through EngineTransferApi and returns the
 * BackupFile records that describe what was sent. A full export streams the raw disk through a
 * reader that is also given a temporary SQLite file, then sends that SQLite file as a second
 * artifact. An incremental export first has the configured export strategy prepare the SQLite
 * file, then sends the changed blocks, writes the reader's changed block metadata to a local file
 * and sends that file as a third artifact. Each artifact is registered with prepare before its
 * transfer, and final sizes are set only after every transfer succeeds. Temporary files are
 * deleted whether the export succeeds or fails.
 */
package eu.jaldato.vprotect.engine.virtualprovider.openstack.export.volume.directtransfer;

import eu.jaldato.vprotect.datatransfer.api.GenericIncrementalReaders;
import eu.jaldato.vprotect.datatransfer.api.TransferRequests;
import eu.jaldato.vprotect.datatransfer.destination.api.DestinationRole;
import eu.jaldato.vprotect.datatransfer.genericincremental.reader.GenericIncrementalReader;
import eu.jaldato.vprotect.datatransfer.request.TransferRequest;
import eu.jaldato.vprotect.datatransfer.transfer.result.TransferResult;
import eu.jaldato.vprotect.engine.api.domain.BackupFile;
import eu.jaldato.vprotect.engine.datamanager.DiskAttachmentExportStrategy;
import eu.jaldato.vprotect.engine.datamanager.cbt.OpenStackParallelCbtDiskAttachmentExportStrategy;
import eu.jaldato.vprotect.engine.datamanager.cbt.SingleThreadDiskAttachmentCbtExportStrategy;
import eu.jaldato.vprotect.engine.datatransfer.destination.EngineTransferApi;
import eu.jaldato.vprotect.engine.datatransfer.destination.TransferResultMapper;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.BackupArtifactMapper;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.domain.BackupArtifact;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.domain.Disk;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.function.ToLongFunction;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OpenstackDirectTransferOrchestrator {
    private static final Logger log = LogManager.getLogger(OpenstackDirectTransferOrchestrator.class);

    private final Disk disk;
    private final String diskPath;
    private final EngineTransferApi transferApi;
    private final DiskAttachmentExportStrategy exportStrategy;

    /**
     * Only disk and transferApi are checked for null. diskPath is passed to Path.of on every
     * export. If exportStrategy is null or of another type, incremental database preparation does
     * nothing.
     */
    public OpenstackDirectTransferOrchestrator(Disk disk,
                                               String diskPath,
                                               EngineTransferApi transferApi,
                                               DiskAttachmentExportStrategy exportStrategy) {
        this.disk = Objects.requireNonNull(disk, "Disk is required");
        this.diskPath = diskPath;
        this.transferApi = Objects.requireNonNull(transferApi, "transferApi cannot be null");
        this.exportStrategy = exportStrategy;
    }

    /**
     * Full export whose raw artifact size is always the disk's declared size, whatever the
     * destinations report.
     */
    public List<BackupFile> exportFullGeneric() {
        return exportFull(result -> disk.size());
    }

    /**
     * Full export whose raw artifact size is the primary destination's transferred byte count, or
     * the disk's size when no primary result exists.
     */
    public List<BackupFile> exportFullNetbackup() {
        return exportFull(this::primaryTransferredBytesOrDiskSize);
    }

    /**
     * rawSizePolicy receives the disk transfer result and decides the final raw size. It is
     * applied only after both transfers succeed, so the raw BackupFile is registered with
     * disk.size() first and corrected afterwards.
     */
    private List<BackupFile> exportFull(ToLongFunction<TransferResult> rawSizePolicy) {
        BackupArtifact rawArtifact = disk.rawArtifact(false);
        BackupArtifact databaseArtifact = disk.databaseArtifact(false);
        // Created before the try so that the finally block can delete it. A creation failure
        // surfaces as IllegalStateException before any transfer starts.
        Path sqlitePath = createSqliteSourcePathFull();

        try {
            // The reader reads the disk in CBT_BLOCK_SIZE blocks and is handed the SQLite path,
            // which the later database request reads through fullDiskReader.sqlitePath().
            GenericIncrementalReaders.FullDiskReader fullDiskReader = GenericIncrementalReaders.full()
                    .disk(Path.of(diskPath), SingleThreadDiskAttachmentCbtExportStrategy.CBT_BLOCK_SIZE, sqlitePath);

            TransferRequest diskRequest = TransferRequests.genericIncremental().full()
                    .disk(disk.uuid(), Path.of(diskPath), fullDiskReader.diskReader());

            BackupFile rawBackupFile;
            TransferResult diskTransferResult;

            // The disk reader is closed as soon as the disk transfer ends, before the SQLite file
            // is measured and sent.
            try (GenericIncrementalReader diskReader = fullDiskReader.diskReader()) {
                rawBackupFile = transferApi.prepare(backupFile(rawArtifact, disk.size()));
                diskTransferResult = transferApi.transferOrThrow("Disk", diskRequest, rawBackupFile);
            }

            TransferRequest databaseRequest = TransferRequests.genericIncremental().full()
                    .database(disk.uuid(), fullDiskReader.sqlitePath(), disk.databaseArtifactFilename(false));

            // This size is read from the SQLite file on disk now, after the disk reader has been
            // closed.
            BackupFile databaseBackupFile = transferApi.prepare(
                    backupFile(databaseArtifact, Files.size(fullDiskReader.sqlitePath())));

            transferApi.transferOrThrow("Database", databaseRequest, databaseBackupFile);

            // Only the raw size is adjusted here. The database BackupFile keeps the local file
            // size it was prepared with, and the list order is raw, then database.
            rawBackupFile.setSize(rawSizePolicy.applyAsLong(diskTransferResult));
            return List.of(rawBackupFile, databaseBackupFile);
        } catch (Exception exception) {
            throw transferException("disk", exception);
        } finally {
            // Runs on success and on failure. A failed delete is only logged, so it never replaces
            // the export's own exception.
            deleteTemporaryFile(sqlitePath, "sqlite database");
        }
    }

    /**
     * Generic incremental only.
     * Database and CBT artifact sizes are taken from the local source files.
     */
    public List<BackupFile> exportInc() {
        return exportIncremental(false);
    }

    /**
     * NBU incremental only.
     * Database and CBT artifact sizes are taken from the bytes reported by the primary destination.
     */
    public List<BackupFile> exportIncNetbackup() {
        return exportIncremental(true);
    }

    /**
     * Shared incremental implementation.
     *
     * - useTransferredMetadataSize=true: .db and cbt sizes use the primary destination's transferred bytes
     * - useTransferredMetadataSize=false: .db and cbt sizes use the local file sizes
     *
     * Raw disk size is always the primary destination's transferred bytes.
     */
    private List<BackupFile> exportIncremental(boolean useTransferredMetadataSize) {
        // The true flag selects the incremental variants of the raw and database artifacts. The
        // changed block metadata artifact is used only on this path.
        BackupArtifact rawArtifact = disk.rawArtifact(true);
        BackupArtifact databaseArtifact = disk.databaseArtifact(true);
        BackupArtifact changedBlockMetadataArtifact = disk.changedBlockMetadataArtifact();

        // Unlike the full path, no file is created here. The path comes from the disk, and
        // prepareCbtDatabaseFile fills it before the reader is built.
        Path sqlitePath = disk.createSqliteSourcePathInc();
        Path changedBlockMetadataPath = Path.of(changedBlockMetadataArtifact.path());

        try {
            // Must run before the reader is created, because the reader is handed this same path.
            prepareCbtDatabaseFile(sqlitePath);

            GenericIncrementalReaders.IncrementalDiskReader incrementalDiskReader = GenericIncrementalReaders.incremental()
                    .disk(Path.of(diskPath), SingleThreadDiskAttachmentCbtExportStrategy.CBT_BLOCK_SIZE, sqlitePath);

            TransferRequest diskRequest = TransferRequests.genericIncremental().inc()
                    .disk(disk.uuid(), Path.of(diskPath), incrementalDiskReader.diskReader());

            BackupFile rawBackupFile;
            long transferredDiskSize;
            try {
                // Registered with size 0 because the amount of changed data is known only after
                // the transfer returns. The real size is set near the end.
                rawBackupFile = transferApi.prepare(backupFile(rawArtifact, 0L));

                // In both incremental modes, the primary byte count from TransferResultMapper
                // becomes the raw artifact's final size.
                transferredDiskSize = TransferResultMapper.primaryTransferredBytes(
                        transferApi.transferOrThrow("Disk", diskRequest, rawBackupFile)
                );

                // The metadata is taken from the reader after the disk transfer and written to the
                // artifact's local path. If the reader offers none, an IllegalStateException
                // aborts the export before the database is sent.
                Files.write(
                        changedBlockMetadataPath,
                        incrementalDiskReader.diskReader()
                                .changedBlockMetadata()
                                .orElseThrow(() -> new IllegalStateException(
                                        "Changed block metadata is unavailable for disk " + disk.uuid()
                                ))
                );
            } finally {
                // Closed in a finally block so the reader is released even when the transfer or
                // the metadata write fails.
                incrementalDiskReader.diskReader().close();
            }

            TransferRequest databaseRequest = TransferRequests.genericIncremental().inc()
                    .database(disk.uuid(), incrementalDiskReader.sqlitePath(), disk.databaseArtifactFilename(true));

            BackupFile databaseBackupFile = transferApi.prepare(
                    backupFile(databaseArtifact, Files.size(incrementalDiskReader.sqlitePath())));

            TransferResult databaseTransferResult = transferApi.transferOrThrow(
                    "Database", databaseRequest, databaseBackupFile);

            // When false, this 0 is never used, because the local file size is read again when
            // sizes are set.
            long transferredDbSize = useTransferredMetadataSize
                    ? TransferResultMapper.primaryTransferredBytes(databaseTransferResult)
                    : 0L;

            TransferRequest changedBlockMetadataRequest = TransferRequests.genericIncremental().inc()
                    .changedBlockMetadata(
                            disk.uuid(),
                            changedBlockMetadataPath,
                            disk.changedBlockMetadataArtifactFilename()
                    );

            // The metadata file is sent from the same path it was just written to. That path is
            // removed in the finally block.
            BackupFile changedBlockMetadataBackupFile = transferApi.prepare(
                    backupFile(changedBlockMetadataArtifact, Files.size(changedBlockMetadataPath)));

            TransferResult changedBlockMetadataTransferResult = transferApi.transferOrThrow(
                    "Changed block metadata",
                    changedBlockMetadataRequest,
                    changedBlockMetadataBackupFile
            );

            long transferredCbtSize = useTransferredMetadataSize
                    ? TransferResultMapper.primaryTransferredBytes(changedBlockMetadataTransferResult)
                    : 0L;

            // Sizes are set only after all three transfers succeed. With
            // useTransferredMetadataSize false, the database and metadata sizes are read again
            // from the local files rather than reused from prepare.
            rawBackupFile.setSize(transferredDiskSize);
            databaseBackupFile.setSize(useTransferredMetadataSize
                    ? transferredDbSize
                    : Files.size(incrementalDiskReader.sqlitePath()));
            changedBlockMetadataBackupFile.setSize(useTransferredMetadataSize
                    ? transferredCbtSize
                    : Files.size(changedBlockMetadataPath));

            return List.of(rawBackupFile, databaseBackupFile, changedBlockMetadataBackupFile);
        } catch (Exception exception) {
            throw transferException("incremental disk", exception);
        } finally {
            deleteTemporaryFile(sqlitePath, "incremental sqlite database");
            // Also runs when the metadata file was never written, since deleteIfExists accepts a
            // missing file.
            deleteTemporaryFile(changedBlockMetadataPath, "changed block metadata");
        }
    }

    /**
     * Dispatches on the strategy's concrete type because each of these two types offers
     * prepareCbtDatabaseFile(guid, path). Any other strategy, or null, leaves the file untouched.
     * An IOException is rethrown unchecked and so passes through transferException without further
     * wrapping.
     */
    private void prepareCbtDatabaseFile(Path sqlitePath) {
        try {
            if (exportStrategy instanceof OpenStackParallelCbtDiskAttachmentExportStrategy parallelStrategy) {
                parallelStrategy.prepareCbtDatabaseFile(disk.guid(), sqlitePath.toString());
            } else if (exportStrategy instanceof SingleThreadDiskAttachmentCbtExportStrategy legacyStrategy) {
                legacyStrategy.prepareCbtDatabaseFile(disk.guid(), sqlitePath.toString());
            }
        } catch (IOException ioException) {
            throw new RuntimeException(ioException);
        }
    }

    /**
     * Every artifact is mapped with this orchestrator's disk, so all returned files belong to that
     * one disk.
     */
    private BackupFile backupFile(BackupArtifact artifact, long size) {
        return BackupArtifactMapper.toBackupFile(disk, artifact, size);
    }

    /**
     * Takes the first result whose role is PRIMARY. If there is none, for example when only
     * non-primary destinations report, it falls back to disk.size().
     */
    private long primaryTransferredBytesOrDiskSize(TransferResult transferResult) {
        return transferResult.destinationResults().stream()
                .filter(result -> result.role() == DestinationRole.PRIMARY)
                .findFirst()
                .map(result -> result.metrics().transferredBytes())
                .orElse(disk.size());
    }

    /**
     * diskType appears only in the message, for example "Failed to transfer disk <uuid>".
     */
    private RuntimeException transferException(String diskType, Exception exception) {
        if (exception instanceof RuntimeException runtimeException) {
            return runtimeException;
        }
        return new IllegalStateException("Failed to transfer " + diskType + " " + disk.uuid(), exception);
    }

    /**
     * The disk UUID is part of the name prefix. The file is created empty in the default temporary
     * directory.
     */
    private Path createSqliteSourcePathFull() {
        try {
            return Files.createTempFile("generic-incremental-" + disk.uuid() + "-", ".db");
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to create sqlite source path for disk " + disk.uuid(), exception);
        }
    }

    /**
     * Failures are logged at warn level with the path and the cause, and nothing is rethrown.
     */
    private void deleteTemporaryFile(Path path, String artifactType) {
        try {
            Files.deleteIfExists(path);
        } catch (IOException exception) {
            log.warn("Failed to delete temporary {} {}", artifactType, path, exception);
        }
    }
}
