// Stands in for the backup destination's transfer side (EngineTransferApi): each transferred file
// lands in one folder under its request file name, and the bytes received are reported as the
// PRIMARY destination's. It remembers each disk's latest block database for FolderCbtDatabaseConnector.
package stubs.destination;

import eu.jaldato.vprotect.datatransfer.destination.api.DestinationRole;
import eu.jaldato.vprotect.datatransfer.request.TransferRequest;
import eu.jaldato.vprotect.datatransfer.transfer.result.TransferResult;
import eu.jaldato.vprotect.engine.api.domain.BackupFile;
import eu.jaldato.vprotect.engine.datatransfer.destination.EngineTransferApi;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class FolderTransferDestination implements EngineTransferApi {
    private final Path folder;
    private final Map<String, Path> latestDatabases = new ConcurrentHashMap<>();

    public FolderTransferDestination(Path folder) {
        this.folder = folder;
    }

    public Path folder() {
        return folder;
    }

    public Optional<Path> latestDatabase(String diskGuid) {
        return Optional.ofNullable(latestDatabases.get(diskGuid));
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public BackupFile prepare(BackupFile backupFile) {
        return backupFile;
    }

    @Override
    public TransferResult transferOrThrow(String description, TransferRequest request, BackupFile backupFile) throws IOException {
        Path target = folder.resolve(request.fileName());
        long received = 0;
        try (OutputStream out = Files.newOutputStream(target)) {
            if (request.reader() != null) {
                byte[] buffer = new byte[8192];
                for (int count; (count = request.reader().read(buffer)) >= 0; received += count) {
                    out.write(buffer, 0, count);
                }
            } else if (request.source() != null) {
                received = Files.copy(request.source(), out);
            }
        }
        if (request.fileName().matches(".*\\.db(\\.inc)?") && backupFile.getVmDisk() != null) {
            latestDatabases.put(backupFile.getVmDisk().getGuid(), target);
        }
        return new TransferResult(List.of(new TransferResult.DestinationResult(
                DestinationRole.PRIMARY, new TransferResult.Metrics(received))));
    }
}
