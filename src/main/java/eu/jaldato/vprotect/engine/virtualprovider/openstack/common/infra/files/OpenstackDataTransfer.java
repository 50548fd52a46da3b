package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.files;

import eu.jaldato.vprotect.engine.backupprovider.filesystem.FileSystemProgressMonitor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * Copies restored data into volumes, reporting progress to its monitor.
 */
public class OpenstackDataTransfer {
    private static final int BUFFER_SIZE = 4 * 1024 * 1024;

    private final FileSystemProgressMonitor progressMonitor;

    public OpenstackDataTransfer(FileSystemProgressMonitor progressMonitor) {
        this.progressMonitor = progressMonitor;
    }

    /**
     * Writes the file over the device from its first byte; the device is not truncated, as a block
     * device cannot be. Returns the bytes written.
     */
    public long copy(Path source, String devicePath) throws IOException {
        long written = 0;
        try (InputStream in = Files.newInputStream(source);
             OutputStream out = Files.newOutputStream(Path.of(devicePath), StandardOpenOption.WRITE)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            for (int read; (read = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, read);
                progressMonitor.addProcessedBytes(read);
                written += read;
            }
        }
        return written;
    }
}
