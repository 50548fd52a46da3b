package eu.jaldato.vprotect.datatransfer.api;

import eu.jaldato.vprotect.datatransfer.genericincremental.reader.GenericIncrementalReader;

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

        public FullDiskReader disk(Path diskPath, int blockSize, Path sqlitePath) {
            throw new UnsupportedOperationException("TODO");
        }
    }

    public static final class Incremental {
        private Incremental() {
        }

        public IncrementalDiskReader disk(Path diskPath, int blockSize, Path sqlitePath) {
            throw new UnsupportedOperationException("TODO");
        }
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
