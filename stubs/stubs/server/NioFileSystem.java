// Stands in for the engine host's file system, over java.nio's default file system.
package stubs.server;

import eu.jaldato.vprotect.engine.shared.registry.FileSystem;

import java.nio.file.FileSystems;
import java.nio.file.Path;

public final class NioFileSystem implements FileSystem {
    @Override
    public Path getPath(String first, String... more) {
        return FileSystems.getDefault().getPath(first, more);
    }
}
