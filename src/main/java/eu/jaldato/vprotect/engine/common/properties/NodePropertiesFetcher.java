/*
 * Loads node properties once at construction, as UTF-8, from the file whose path the system
 * property names. A path that is unset or not a regular file leaves the set empty; a read failure
 * throws UncheckedIOException. getProperty then answers from the file, or from the property's
 * default.
 */
package eu.jaldato.vprotect.engine.common.properties;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Reads node properties from the file that the system property {@value #PROPERTIES_FILE} names;
 * with no such file, every property takes its default.
 */
public class NodePropertiesFetcher {
    public static final String PROPERTIES_FILE = "vprotect.node.properties";

    private final Properties properties = new Properties();

    public NodePropertiesFetcher() {
        String file = System.getProperty(PROPERTIES_FILE);
        // Files.isRegularFile is false for a directory or a missing path, so either one silently
        // yields defaults.
        if (file != null && Files.isRegularFile(Path.of(file))) {
            try (Reader reader = Files.newBufferedReader(Path.of(file), StandardCharsets.UTF_8)) {
                properties.load(reader);
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot read node properties " + file, e);
            }
        }
    }

    public String getProperty(NodeProperty property) {
        // Trimming applies to file values and defaults alike: a line "datatransfer.direct.enabled
        // =  true  " yields "true".
        return properties.getProperty(property.getKey(), property.getDefaultValue()).trim();
    }
}
