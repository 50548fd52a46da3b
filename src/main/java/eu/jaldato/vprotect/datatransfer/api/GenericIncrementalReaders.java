/*
 * Opens a disk for a generic incremental transfer through two fluent steps, full() or
 * incremental() followed by disk(...). Both paths end in one BlockHashingDiskReader paired with
 * its SQLite path. The separate FullDiskReader and IncrementalDiskReader types only let a caller's
 * types record which mode was chosen, because the same private record implements both.
 */
package eu.jaldato.vprotect.datatransfer.api;

import eu.jaldato.vprotect.datatransfer.genericincremental.reader.BlockHashingDiskReader;
import eu.jaldato.vprotect.datatransfer.genericincremental.reader.GenericIncrementalReader;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;

public final class GenericIncrementalReaders {
    private GenericIncrementalReaders() {
    }

    public static Full full() {
        return new Full();
    }

    public static Incremental incremental() {
        return new Incremental();
    }

    public static final class Full {
        private Full() {
        }

        /**
         * Yields the whole disk and records every block's hash into the database at sqlitePath.
         */
        public FullDiskReader disk(Path diskPath, int blockSize, Path sqlitePath) {
            return open(diskPath, blockSize, sqlitePath, false);
        }
    }

    public static final class Incremental {
        private Incremental() {
        }

        /**
         * Yields the blocks whose hash differs from the database at sqlitePath and updates it.
         */
        public IncrementalDiskReader disk(Path diskPath, int blockSize, Path sqlitePath) {
            return open(diskPath, blockSize, sqlitePath, true);
        }
    }

    /**
     * An IOException from opening the disk or the database is rethrown unchecked with the disk
     * path, so the fluent calls declare no checked exception.
     */
    private static OpenedDisk open(Path diskPath, int blockSize, Path sqlitePath, boolean incremental) {
        try {
            return new OpenedDisk(new BlockHashingDiskReader(diskPath, blockSize, sqlitePath, incremental), sqlitePath);
        } catch (IOException exception) {
            throw new UncheckedIOException("Cannot read disk " + diskPath, exception);
        }
    }

    /**
     * The record's accessors diskReader() and sqlitePath() satisfy both public interfaces at once,
     * because the component names match their method names.
     */
    private record OpenedDisk(GenericIncrementalReader diskReader, Path sqlitePath)
            implements FullDiskReader, IncrementalDiskReader {
    }

    public interface FullDiskReader {
        GenericIncrementalReader diskReader();

        Path sqlitePath();
    }

    public interface IncrementalDiskReader {
        GenericIncrementalReader diskReader();

        Path sqlitePath();
    }
}
