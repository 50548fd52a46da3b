/*
 * read pulls blocks on demand through nextBlock, which hashes each block with SHA-256 and saves
 * the hash, and pending holds the current block until callers have copied all of it. offset always
 * points at the first disk byte not yet read. finish also uses it as the cutoff for deleting rows
 * of a shrunk disk. If close runs before the end is reached, it rolls back, so the stored hashes
 * stay as they were.
 */
package eu.jaldato.vprotect.datatransfer.genericincremental.reader;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Optional;

/**
 * Reads a disk block by block and keeps each block's hash in a SQLite database. A full read yields
 * every block and rewrites the database; an incremental read yields only the blocks whose hash
 * differs from the database, updates it, and lists those blocks ("offset length" per line). The
 * database changes are committed only once the whole disk has been read.
 */
public final class BlockHashingDiskReader implements GenericIncrementalReader {
    private final FileChannel disk;
    private final Connection database;
    private final PreparedStatement selectHash;
    private final PreparedStatement saveHash;
    private final boolean incremental;
    private final int blockSize;
    /**
     * One "offset length" line per yielded block of an incremental read; with blockSize 4096, a
     * changed second block adds the line "4096 4096".
     */
    private final StringBuilder changedBlocks = new StringBuilder();
    /**
     * The block being handed out, and how much of it read has copied so far; it starts empty, so
     * the first read loads a block.
     */
    private byte[] pending = new byte[0];
    private int pendingPosition;
    /**
     * Disk position of the next block to read; it grows by each block's length, including blocks
     * that are skipped.
     */
    private long offset;
    /**
     * Set by finish once the disk has been read through and the database committed; it gates
     * changedBlockMetadata and the rollback in close.
     */
    private boolean finished;
    private boolean closed;

    public BlockHashingDiskReader(Path diskPath, int blockSize, Path sqlitePath, boolean incremental) throws IOException {
        this.blockSize = blockSize;
        this.incremental = incremental;
        this.disk = FileChannel.open(diskPath, StandardOpenOption.READ);
        try {
            database = DriverManager.getConnection("jdbc:sqlite:" + sqlitePath.toAbsolutePath());
            try (Statement statement = database.createStatement()) {
                // The table is created if missing, so an incremental read on a new database works
                // and counts every block as changed.
                statement.execute("CREATE TABLE IF NOT EXISTS blocks (block_offset INTEGER PRIMARY KEY, block_length INTEGER NOT NULL, hash BLOB NOT NULL)");
                // With autocommit off, all hash changes of this read form one transaction,
                // committed in finish or rolled back in close.
                database.setAutoCommit(false);
                if (!incremental) {
                    // A full read starts from an empty table, so no hash of a former block
                    // survives it.
                    statement.execute("DELETE FROM blocks");
                }
            }
            selectHash = database.prepareStatement("SELECT hash FROM blocks WHERE block_offset = ?");
            saveHash = database.prepareStatement("INSERT OR REPLACE INTO blocks (block_offset, block_length, hash) VALUES (?, ?, ?)");
        } catch (SQLException exception) {
            // The disk channel is already open at this point, so it is closed before the exception
            // leaves.
            disk.close();
            throw new IOException("Cannot open block database " + sqlitePath, exception);
        }
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        // A new block is loaded only when the current one is fully copied; after finish, every
        // call returns -1 without touching the disk.
        while (pendingPosition == pending.length) {
            if (finished || !nextBlock()) {
                return -1;
            }
        }
        // Copies from one block at most per call: with a 1000-byte buffer and 300 bytes left in
        // the block it returns 300, and the next call loads a new block.
        int count = Math.min(buffer.length, pending.length - pendingPosition);
        System.arraycopy(pending, pendingPosition, buffer, 0, count);
        pendingPosition += count;
        return count;
    }

    @Override
    public Optional<byte[]> changedBlockMetadata() {
        // Empty for full reads, and empty until the end is reached, because later blocks could
        // still add lines.
        return incremental && finished
                ? Optional.of(changedBlocks.toString().getBytes(StandardCharsets.UTF_8))
                : Optional.empty();
    }

    /**
     * Loads the next block to yield; false once the disk is read through.
     */
    private boolean nextBlock() throws IOException {
        try {
            while (true) {
                byte[] block = readBlock();
                // An empty block means the read is at the disk's end, so offset now equals the
                // disk size.
                if (block.length == 0) {
                    finish();
                    return false;
                }
                long blockOffset = offset;
                // Offset moves on before the hash check, so an unchanged block that is skipped
                // still advances the position.
                offset += block.length;
                byte[] hash = sha256(block);
                // A block with no stored row compares against null and therefore counts as
                // changed.
                if (incremental && Arrays.equals(hash, storedHash(blockOffset))) {
                    continue;
                }
                saveHash.setLong(1, blockOffset);
                saveHash.setInt(2, block.length);
                saveHash.setBytes(3, hash);
                // INSERT OR REPLACE is keyed on block_offset, so a changed block replaces its row
                // instead of adding a second one.
                saveHash.executeUpdate();
                if (incremental) {
                    changedBlocks.append(blockOffset).append(' ').append(block.length).append('\n');
                }
                pending = block;
                pendingPosition = 0;
                return true;
            }
        } catch (SQLException exception) {
            throw new IOException("Block database update failed at offset " + offset, exception);
        }
    }

    private byte[] readBlock() throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(blockSize);
        while (buffer.hasRemaining()) {
            // Positional reads start at offset plus the bytes filled so far and loop because one
            // read may return fewer bytes than asked; end of file stops early.
            if (disk.read(buffer, offset + buffer.position()) < 0) {
                break;
            }
        }
        // Trims to the bytes actually read: a 10000-byte disk with blockSize 4096 yields 4096,
        // 4096 and 1808 bytes, then an empty block.
        return Arrays.copyOf(buffer.array(), buffer.position());
    }

    private byte[] storedHash(long blockOffset) throws SQLException {
        selectHash.setLong(1, blockOffset);
        try (ResultSet resultSet = selectHash.executeQuery()) {
            return resultSet.next() ? resultSet.getBytes(1) : null;
        }
    }

    /**
     * Drops the blocks past the disk's end (a shrunk disk) and commits.
     */
    private void finish() throws SQLException {
        // Rows at or past the final offset belong to disk space that no longer exists; a disk read
        // at 12288 bytes and now 8192 bytes long loses the row at 8192.
        try (PreparedStatement delete = database.prepareStatement("DELETE FROM blocks WHERE block_offset >= ?")) {
            delete.setLong(1, offset);
            delete.executeUpdate();
        }
        database.commit();
        finished = true;
    }

    private static byte[] sha256(byte[] block) {
        try {
            // A new MessageDigest for every block; every Java platform must provide SHA-256, so
            // this catch is not expected to run.
            return MessageDigest.getInstance("SHA-256").digest(block);
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Releases the disk and the database; an unfinished read leaves the database as it was.
     */
    @Override
    public void close() throws IOException {
        // A second close does nothing.
        if (closed) {
            return;
        }
        closed = true;
        // The disk channel is a try resource, so it is closed even when the rollback or the
        // database close throws.
        try (disk) {
            if (!finished) {
                database.rollback();
            }
            database.close();
        } catch (SQLException exception) {
            throw new IOException("Cannot close block database", exception);
        }
    }
}
