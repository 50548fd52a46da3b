/*
 * One entry per reporting destination, each with its role and transferred byte count.
 */
package eu.jaldato.vprotect.datatransfer.transfer.result;

import eu.jaldato.vprotect.datatransfer.destination.api.DestinationRole;

import java.util.List;

/**
 * What each destination reported for one transfer.
 */
public record TransferResult(List<DestinationResult> destinationResults) {
    /**
     * List.copyOf makes an unmodifiable copy, so later changes to the caller's list do not show
     * here.
     */
    public TransferResult {
        destinationResults = List.copyOf(destinationResults);
    }

    public record DestinationResult(DestinationRole role, Metrics metrics) {
    }

    public record Metrics(long transferredBytes) {
    }
}
