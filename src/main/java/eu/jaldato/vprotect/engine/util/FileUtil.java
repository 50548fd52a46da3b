package eu.jaldato.vprotect.engine.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class FileUtil {
    private FileUtil() {
    }

    /**
     * Creates the directory and its parents; an existing directory is fine.
     */
    public static void createDirectory(Path directory) {
        try {
            Files.createDirectories(directory);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot create directory " + directory, e);
        }
    }

    public static void createDirectory(File directory) {
        if (!directory.mkdirs() && !directory.isDirectory()) {
            throw new UncheckedIOException(new IOException("Cannot create directory " + directory));
        }
    }

    /**
     * Creates an empty file (and its parent directory) through NIO, truncating an existing one.
     */
    public static void createEmptyFilePath(String path) throws IOException {
        Path file = Path.of(path);
        createDirectory(file.toAbsolutePath().getParent());
        Files.write(file, new byte[0]);
    }

    /**
     * Creates an empty file (and its parent directory) through java.io, truncating an existing one.
     */
    public static void createEmptyFile(String path) throws IOException {
        File file = new File(path);
        createDirectory(file.getAbsoluteFile().getParentFile());
        new java.io.FileOutputStream(file).close();
    }
}
