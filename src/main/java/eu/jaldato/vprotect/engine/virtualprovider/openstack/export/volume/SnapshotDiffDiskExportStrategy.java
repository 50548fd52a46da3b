package eu.jaldato.vprotect.engine.virtualprovider.openstack.export.volume;

import eu.jaldato.vprotect.datatransfer.api.TransferRequests;
import eu.jaldato.vprotect.datatransfer.genericincremental.reader.GenericIncrementalReader;
import eu.jaldato.vprotect.engine.api.domain.Backup;
import eu.jaldato.vprotect.engine.api.domain.BackupFile;
import eu.jaldato.vprotect.engine.api.domain.OpenstackSnapshotStrategy;
import eu.jaldato.vprotect.engine.api.domain.ProtectedEntitySnapshot;
import eu.jaldato.vprotect.engine.api.domain.Task;
import eu.jaldato.vprotect.engine.api.domain.protectedentities.VirtualMachine;
import eu.jaldato.vprotect.engine.api.dto.NameAndGuid;
import eu.jaldato.vprotect.engine.api.enums.BackupFileFormat;
import eu.jaldato.vprotect.engine.datamanager.cbt.DiskAttachmentCBTExportStrategy;
import eu.jaldato.vprotect.engine.datatransfer.destination.EngineTransferApi;
import eu.jaldato.vprotect.engine.datatransfer.destination.TransferResultMapper;
import eu.jaldato.vprotect.engine.httpapi.progressmonitor.ProgressMonitor;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.model.OpenstackVirtualMachineDisk;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.snapshot.OpenStackSnapshotManager;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.BackupArtifactMapper;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.domain.BackupArtifact;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.domain.Disk;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.domain.StagingPath;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeSet;

import lombok.SneakyThrows;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Export of a volume whose storage keeps its snapshots and lists the extents that changed between
 * two of them (Ceph, Pure). A full export reads the attached device whole into {@code <uuid>.raw};
 * an incremental one reads from it only the blocks covering the changed extents into
 * {@code <uuid>.raw.inc}, listed in {@code <uuid>.cbt}. No block database is kept: the storage's
 * snapshot of the parent backup is the reference of the next increment.
 */
public abstract class SnapshotDiffDiskExportStrategy implements OpenstackStorageProviderDiskExportStrategy {
    private static final Logger log = LogManager.getLogger(SnapshotDiffDiskExportStrategy.class);
    private static final int BUFFER_SIZE = 1 << 20;

    protected final OpenStackSnapshotManager snapshotManager;
    protected final Task task;

    protected SnapshotDiffDiskExportStrategy(OpenStackSnapshotManager snapshotManager, Task task) {
        this.snapshotManager = snapshotManager;
        this.task = task;
    }

    /**
     * A byte range of a volume.
     */
    public record Extent(long offset, long length) {
    }

    /**
     * The changed extents of the volume between two of its Cinder snapshots.
     */
    protected abstract List<Extent> changedExtents(String volumeUuid, String fromSnapshotId, String toSnapshotId);

    protected abstract int blockSize();

    protected abstract Path stagingFile(VirtualMachine vm, String fileName);

    protected abstract OpenstackVirtualMachineDisk vmDisk(VirtualMachine vm, String diskUuid);

    @Override
    @SneakyThrows
    public List<BackupFile> exportDiskFull(VirtualMachine vm, String diskUuid, String targetPath, ProgressMonitor progressMonitor,
                                           ProtectedEntitySnapshot previousSnapshot, ProtectedEntitySnapshot currentSnapshot, Task task) {
        NameAndGuid diskRef = diskRef(vmDisk(vm, diskUuid));
        Path raw = stagingFile(vm, diskUuid + ".raw");
        log.info("Full {} export of disk {} from {}", underlyingStorageType(), diskUuid, targetPath);
        try (InputStream in = Files.newInputStream(Path.of(targetPath))) {
            copy(in::read, raw, progressMonitor);
        } catch (Exception exception) {
            Files.deleteIfExists(raw);
            throw exception;
        }
        return List.of(localFile(raw, BackupFileFormat.RAW, true, diskRef));
    }

    @Override
    @SneakyThrows
    public List<BackupFile> exportDiskIncremental(VirtualMachine vm, String diskUuid, String targetPath, ProgressMonitor progressMonitor,
                                                  ProtectedEntitySnapshot previousSnapshot, ProtectedEntitySnapshot currentSnapshot) {
        NameAndGuid diskRef = diskRef(vmDisk(vm, diskUuid));
        List<Extent> blocks = changedBlocks(diskUuid, task, previousSnapshot, currentSnapshot);
        Path raw = stagingFile(vm, diskUuid + ".raw.inc");
        Path metadata = stagingFile(vm, diskUuid + ".cbt");
        log.info("Incremental {} export of disk {}: {} changed blocks", underlyingStorageType(), diskUuid, blocks.size());
        try (BlockReader reader = new BlockReader(Path.of(targetPath), blocks)) {
            copy(reader::read, raw, progressMonitor);
            Files.write(metadata, reader.changedBlockMetadata().orElseThrow());
        } catch (Exception exception) {
            Files.deleteIfExists(raw);
            Files.deleteIfExists(metadata);
            throw exception;
        }
        return List.of(localFile(raw, BackupFileFormat.RAW_INC, true, diskRef),
                localFile(metadata, BackupFileFormat.CBT_DISK_ATTACHMENT, false, diskRef));
    }

    /**
     * Sends the whole device as {@code <uuid>.raw}. The file's size is the disk's size, or with
     * netBackupV2 the bytes the primary destination received.
     */
    @SneakyThrows
    protected List<BackupFile> transferFull(StagingPath stagingPath, OpenstackVirtualMachineDisk vmDisk, String targetPath,
                                            EngineTransferApi transferApi, boolean netBackupV2) {
        Disk disk = disk(stagingPath, vmDisk);
        BackupFile raw = transferApi.prepare(tagged(disk, disk.rawArtifact(false), disk.size()));
        var result = transferApi.transferOrThrow("Disk",
                TransferRequests.genericIncremental().full().disk(disk.uuid(), Path.of(targetPath), null), raw);
        raw.setSize(netBackupV2 ? TransferResultMapper.primaryTransferredBytes(result) : disk.size());
        return List.of(raw);
    }

    /**
     * Sends the changed blocks as {@code <uuid>.raw.inc} (sized by what the primary destination
     * received), then their list as {@code <uuid>.cbt}, written first to the staging directory and
     * removed once sent.
     */
    @SneakyThrows
    protected List<BackupFile> transferIncremental(StagingPath stagingPath, OpenstackVirtualMachineDisk vmDisk, String targetPath,
                                                   EngineTransferApi transferApi, Task task,
                                                   ProtectedEntitySnapshot previousSnapshot, ProtectedEntitySnapshot currentSnapshot) {
        Disk disk = disk(stagingPath, vmDisk);
        List<Extent> blocks = changedBlocks(disk.uuid(), task, previousSnapshot, currentSnapshot);
        BackupArtifact metadataArtifact = disk.changedBlockMetadataArtifact();
        Path metadata = Path.of(metadataArtifact.path());
        try {
            BackupFile raw = transferApi.prepare(tagged(disk, disk.rawArtifact(true), 0L));
            try (BlockReader reader = new BlockReader(Path.of(targetPath), blocks)) {
                raw.setSize(TransferResultMapper.primaryTransferredBytes(transferApi.transferOrThrow("Disk",
                        TransferRequests.genericIncremental().inc().disk(disk.uuid(), Path.of(targetPath), reader), raw)));
                Files.write(metadata, reader.changedBlockMetadata().orElseThrow(
                        () -> new IllegalStateException("The transfer did not read all changed blocks of disk " + disk.uuid())));
            }
            BackupFile metadataFile = transferApi.prepare(tagged(disk, metadataArtifact, Files.size(metadata)));
            transferApi.transferOrThrow("Changed block metadata", TransferRequests.genericIncremental().inc()
                    .changedBlockMetadata(disk.uuid(), metadata, disk.changedBlockMetadataArtifactFilename()), metadataFile);
            return List.of(raw, metadataFile);
        } finally {
            Files.deleteIfExists(metadata);
        }
    }

    /**
     * Nothing to restore: the next increment is taken against the storage's snapshot, not against
     * files of the parent backup.
     */
    @Override
    public void restoreRequiredFiles(Backup parentBackup, Backup currentBackup, VirtualMachine protectedEntity) {
    }

    /**
     * Ready when the parent backup recorded its snapshot, the base the storage diffs against; no
     * file of the parent is needed. Whether each disk was written through this storage is the
     * caller's check (the per-disk readiness checker; a mismatch also makes the merge refuse).
     */
    @Override
    public boolean isReadyForIncremental(Task task, Backup parentBackup) {
        return parentBackup != null && parentBackup.getSnapshot() != null;
    }

    /**
     * Same block format as the CBT strategies, so the same merge.
     */
    @Override
    public void mergeFiles(BackupFile fullBackupFile, BackupFile incrementalBackupFile, Map<String, String> restoredFiles) throws IOException {
        DiskAttachmentCBTExportStrategy.mergeIncrement(fullBackupFile, incrementalBackupFile, restoredFiles);
    }

    /**
     * The block-aligned blocks covering the changed extents, each once, in offset order.
     */
    private List<Extent> changedBlocks(String volumeUuid, Task task, ProtectedEntitySnapshot previousSnapshot,
                                       ProtectedEntitySnapshot currentSnapshot) {
        int blockSize = blockSize();
        TreeSet<Long> starts = new TreeSet<>();
        for (Extent extent : changedExtents(volumeUuid, snapshotId(volumeUuid, task, previousSnapshot),
                snapshotId(volumeUuid, task, currentSnapshot))) {
            for (long start = extent.offset() / blockSize * blockSize; start < extent.offset() + extent.length(); start += blockSize) {
                starts.add(start);
            }
        }
        return starts.stream().map(start -> new Extent(start, blockSize)).toList();
    }

    /**
     * The Cinder snapshot of the volume in the instance snapshot, looked up by group when the task
     * snapshots volume groups.
     */
    private String snapshotId(String volumeUuid, Task task, ProtectedEntitySnapshot snapshot) {
        if (snapshot == null) {
            throw new IllegalStateException("An incremental export of volume " + volumeUuid + " needs both snapshots");
        }
        return (task.getSnapshotStrategy() == OpenstackSnapshotStrategy.GENERIC_VOLUME_GROUP
                ? snapshotManager.findByGroupOrThrowException(volumeUuid, snapshot.getUuid())
                : snapshotManager.findOrThrowException(volumeUuid, snapshot.getUuid())).getId();
    }

    private static Disk disk(StagingPath stagingPath, OpenstackVirtualMachineDisk vmDisk) {
        return new Disk(vmDisk.getUuid(), vmDisk.getGuid(), vmDisk.getName(), stagingPath, vmDisk.getSize(),
                vmDisk.isPresent(), vmDisk.isExcludedFromBackup(), true);
    }

    private static NameAndGuid diskRef(OpenstackVirtualMachineDisk vmDisk) {
        return new NameAndGuid(vmDisk.getGuid(), vmDisk.getName());
    }

    private BackupFile tagged(Disk disk, BackupArtifact artifact, long size) {
        return tag(BackupArtifactMapper.toBackupFile(disk, artifact, size));
    }

    private BackupFile localFile(Path path, BackupFileFormat format, boolean mountable, NameAndGuid diskRef) throws IOException {
        BackupFile backupFile = new BackupFile(path.toString(), format, mountable, diskRef);
        backupFile.setSize(Files.size(path));
        return tag(backupFile);
    }

    /**
     * Disk images carry this storage type, so their merge comes back to this strategy.
     */
    private BackupFile tag(BackupFile backupFile) {
        if (backupFile.isDisk()) {
            backupFile.setUnderlyingStorageType(underlyingStorageType());
        }
        return backupFile;
    }

    private interface Source {
        int read(byte[] buffer) throws IOException;
    }

    private static void copy(Source source, Path target, ProgressMonitor progressMonitor) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        try (OutputStream out = Files.newOutputStream(target)) {
            for (int count; (count = source.read(buffer)) >= 0; ) {
                out.write(buffer, 0, count);
                if (progressMonitor != null) {
                    progressMonitor.addDoneBytes(count);
                }
            }
        }
    }

    /**
     * Yields the listed blocks of a disk in order; a block reaching past the disk's end is cut short
     * there. The metadata ("offset length" per block read) is there once every block was read.
     */
    private static final class BlockReader implements GenericIncrementalReader {
        private final FileChannel disk;
        private final Iterator<Extent> blocks;
        private final StringBuilder metadata = new StringBuilder();
        private long position;
        private long end;
        private long blockStart = -1;
        private boolean finished;

        BlockReader(Path diskPath, List<Extent> blocks) throws IOException {
            this.disk = FileChannel.open(diskPath, StandardOpenOption.READ);
            this.blocks = new ArrayList<>(blocks).iterator();
        }

        @Override
        public int read(byte[] buffer) throws IOException {
            while (position == end) {
                endBlock();
                if (!blocks.hasNext()) {
                    finished = true;
                    return -1;
                }
                Extent block = blocks.next();
                blockStart = block.offset();
                position = block.offset();
                end = block.offset() + block.length();
            }
            int count = disk.read(ByteBuffer.wrap(buffer, 0, (int) Math.min(buffer.length, end - position)), position);
            if (count < 0) {
                end = position;
                return read(buffer);
            }
            position += count;
            return count;
        }

        private void endBlock() {
            if (blockStart >= 0 && position > blockStart) {
                metadata.append(blockStart).append(' ').append(position - blockStart).append('\n');
            }
            blockStart = -1;
        }

        @Override
        public Optional<byte[]> changedBlockMetadata() {
            return finished ? Optional.of(metadata.toString().getBytes(StandardCharsets.UTF_8)) : Optional.empty();
        }

        @Override
        public void close() throws IOException {
            disk.close();
        }
    }
}
