package eu.jaldato.vprotect.engine.datatransfer.destination;

import eu.jaldato.vprotect.datatransfer.request.TransferRequest;
import eu.jaldato.vprotect.datatransfer.transfer.result.TransferResult;
import eu.jaldato.vprotect.engine.api.domain.BackupFile;

/**
 * The backup destination's transfer side, handed in by the caller.
 */
public interface EngineTransferApi {

    /**
     * Whether this destination accepts direct transfers at all.
     */
    boolean isSupported();

    BackupFile prepare(BackupFile backupFile) throws Exception;

    TransferResult transferOrThrow(String description, TransferRequest request, BackupFile backupFile) throws Exception;

    /**
     * Stands where no transfer API was given: never supported, and every transfer fails.
     */
    static EngineTransferApi unsupported() {
        return Unsupported.INSTANCE;
    }

    enum Unsupported implements EngineTransferApi {
        INSTANCE;

        @Override
        public boolean isSupported() {
            return false;
        }

        @Override
        public BackupFile prepare(BackupFile backupFile) {
            throw new UnsupportedOperationException("No transfer API is available for " + backupFile.getPath());
        }

        @Override
        public TransferResult transferOrThrow(String description, TransferRequest request, BackupFile backupFile) {
            throw new UnsupportedOperationException("No transfer API is available: cannot transfer " + description);
        }
    }
}
