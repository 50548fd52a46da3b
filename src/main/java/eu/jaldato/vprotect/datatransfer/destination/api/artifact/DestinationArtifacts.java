package eu.jaldato.vprotect.datatransfer.destination.api.artifact;

import eu.jaldato.vprotect.datatransfer.mode.TransferMode;
import eu.jaldato.vprotect.datatransfer.request.TransferRequest;

import java.util.Set;

/**
 * A destination that stores each transferred file as an artifact.
 */
public interface DestinationArtifacts {
    Set<TransferMode> supportedModes();

    DestinationArtifact open(TransferRequest request, DestinationArtifactContext context, TransferMode selectedMode);
}
