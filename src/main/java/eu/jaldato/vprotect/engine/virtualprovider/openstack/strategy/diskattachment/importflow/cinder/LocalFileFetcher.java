package eu.jaldato.vprotect.engine.virtualprovider.openstack.strategy.diskattachment.importflow.cinder;

import eu.jaldato.vprotect.engine.shared.registry.FileSystem;
import eu.jaldato.vprotect.engine.task.domain.RestoredBackupFile;
import eu.jaldato.vprotect.featuretoggle.client.usecase.ToggleClient;

import featuretoggle.FeatureToggleDefinitions;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;

import lombok.SneakyThrows;

/**
 * Finds a restored file on this node.
 */
public class LocalFileFetcher {
    private final ToggleClient toggleClient;
    private final FileSystem fileSystem;

    public LocalFileFetcher(ToggleClient toggleClient, FileSystem fileSystem) {
        this.toggleClient = toggleClient;
        this.fileSystem = fileSystem;
    }

    /**
     * With the NIO migration the path is taken through the engine's file system, otherwise through
     * java.io. A file that is not there fails the restore.
     */
    @SneakyThrows
    public Path fetch(RestoredBackupFile restoredFile) {
        Path path = toggleClient.isEnabled(FeatureToggleDefinitions.NIO_MIGRATION)
                ? fileSystem.getPath(restoredFile.getRestoredPath())
                : new File(restoredFile.getRestoredPath()).toPath();
        if (!Files.isRegularFile(path)) {
            throw new NoSuchFileException(path.toString(), null, "restored file not found");
        }
        return path;
    }
}
