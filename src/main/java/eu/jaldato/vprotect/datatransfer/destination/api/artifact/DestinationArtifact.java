package eu.jaldato.vprotect.datatransfer.destination.api.artifact;

/**
 * One file being written to a destination.
 */
public interface DestinationArtifact {
}
