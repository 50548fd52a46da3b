/*
 * Builds TransferRequest values for generic incremental transfers. An excluded disk gets neither a
 * source nor a reader, while full() and inc() choose the extension that disk(...) appends to the
 * disk uuid.
 */
package eu.jaldato.vprotect.datatransfer.api;

import eu.jaldato.vprotect.datatransfer.genericincremental.reader.GenericIncrementalReader;
import eu.jaldato.vprotect.datatransfer.request.TransferRequest;

import java.nio.file.Path;

public final class TransferRequests {
    private TransferRequests() {
    }

    /**
     * With neither a reader nor a source, the request stands for an empty placeholder file named
     * fileName.
     */
    public static TransferRequest excludedDisk(String diskUuid, String fileName) {
        return new TransferRequest(diskUuid, fileName, null, null);
    }

    public static GenericIncremental genericIncremental() {
        return new GenericIncremental();
    }

    public static final class GenericIncremental {
        private GenericIncremental() {
        }

        public Builder full() {
            return new Builder(".raw");
        }

        public Builder inc() {
            return new Builder(".raw.inc");
        }
    }

    public static final class Builder {
        private final String diskExtension;

        private Builder(String diskExtension) {
            this.diskExtension = diskExtension;
        }

        /**
         * The disk's data as the reader yields it; the source path says which device it is read from.
         */
        public TransferRequest disk(String diskUuid, Path source, GenericIncrementalReader reader) {
            // The file name is derived from the uuid: for uuid abc, full() gives abc.raw and inc()
            // gives abc.raw.inc.
            return new TransferRequest(diskUuid, diskUuid + diskExtension, source, reader);
        }

        /**
         * Database and metadata requests both send an existing file without a reader, under a name
         * the caller picks, so the builder's extension is not used.
         */
        public TransferRequest database(String diskUuid, Path sqlitePath, String fileName) {
            return new TransferRequest(diskUuid, fileName, sqlitePath, null);
        }

        public TransferRequest changedBlockMetadata(String diskUuid, Path metadataPath, String fileName) {
            return new TransferRequest(diskUuid, fileName, metadataPath, null);
        }
    }
}
