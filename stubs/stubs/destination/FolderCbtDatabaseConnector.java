// Stands in for the central server's access to earlier backups' block databases and files, over
// the FolderTransferDestination's folder; VM staging directories live under one export root.
package stubs.destination;

import eu.jaldato.vprotect.engine.api.domain.BackupFile;
import eu.jaldato.vprotect.engine.api.domain.protectedentities.VirtualMachine;
import eu.jaldato.vprotect.engine.datamanager.cbt.CbtDatabaseConnector;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public final class FolderCbtDatabaseConnector implements CbtDatabaseConnector {
    private final FolderTransferDestination destination;
    private final Path exportRoot;

    public FolderCbtDatabaseConnector(FolderTransferDestination destination, Path exportRoot) {
        this.destination = destination;
        this.exportRoot = exportRoot;
    }

    @Override
    public Path stagingDirectory(VirtualMachine vm) {
        try {
            return Files.createDirectories(exportRoot.resolve(vm.getGuid()));
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }

    @Override
    public void copyLatestDatabase(String diskGuid, Path target) throws IOException {
        Path database = destination.latestDatabase(diskGuid)
                .orElseThrow(() -> new NoSuchFileException("No block database for disk " + diskGuid));
        Files.copy(database, target, StandardCopyOption.REPLACE_EXISTING);
    }

    @Override
    public void restoreBackupFile(BackupFile backupFile, Path target) throws IOException {
        Path stored = destination.folder().resolve(Path.of(backupFile.getPath()).getFileName());
        Files.copy(stored, target, StandardCopyOption.REPLACE_EXISTING);
    }
}
