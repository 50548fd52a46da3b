package eu.jaldato.vprotect.engine.shared.registry;

import java.nio.file.Path;

/**
 * The file system the engine works on, handed in by the caller.
 */
public interface FileSystem {
    Path getPath(String first, String... more);
}
