// Stands for a host reached over SSH (a hypervisor): its file system is a local folder, and remote
// paths, absolute or not, are taken inside that folder.
package stubs.ssh;

import eu.jaldato.vprotect.engine.remote.ssh.connector.SshConnector;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

public class LocalFolderSshHost implements SshConnector {
    private final Path root;

    public LocalFolderSshHost(Path root) {
        this.root = root;
    }

    @Override
    public void download(String remotePath, Path localFile) throws IOException {
        Files.createDirectories(localFile.toAbsolutePath().getParent());
        Files.copy(resolve(remotePath), localFile, StandardCopyOption.REPLACE_EXISTING);
    }

    @Override
    public void upload(Path localFile, String remotePath) throws IOException {
        try (FileChannel in = FileChannel.open(localFile);
             FileChannel out = FileChannel.open(resolve(remotePath), StandardOpenOption.WRITE, StandardOpenOption.CREATE)) {
            long size = in.size();
            for (long done = 0; done < size; ) {
                done += out.transferFrom(in, done, size - done);
            }
        }
    }

    private Path resolve(String remotePath) {
        Path path = root.resolve(remotePath.replaceFirst("^/+", "")).normalize();
        // A path whose .. segments climb above the folder is rejected here, while a real host
        // would simply follow it.
        if (!path.startsWith(root.normalize())) {
            throw new IllegalArgumentException("Path outside the host: " + remotePath);
        }
        return path;
    }
}
