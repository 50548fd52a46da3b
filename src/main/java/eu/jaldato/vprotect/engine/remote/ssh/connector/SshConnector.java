package eu.jaldato.vprotect.engine.remote.ssh.connector;

import java.io.IOException;
import java.nio.file.Path;

/**
 * An SSH session to a host, handed in by the caller.
 */
public interface SshConnector {
    /**
     * Copies a file of the remote host into a local file.
     */
    void download(String remotePath, Path localFile) throws IOException;

    /**
     * Writes a local file over a remote file from its first byte, as onto a device.
     */
    void upload(Path localFile, String remotePath) throws IOException;
}
