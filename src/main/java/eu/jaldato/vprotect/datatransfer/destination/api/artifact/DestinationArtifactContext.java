package eu.jaldato.vprotect.datatransfer.destination.api.artifact;

import java.nio.file.Path;

/**
 * Where an artifact goes and how large its source is.
 */
public record DestinationArtifactContext(ArtifactId artifactId, Path relativePath, SourceSize sourceSize) {

    public record ArtifactId(String value) {
    }

    public record SourceSize(long bytes) {
    }
}
