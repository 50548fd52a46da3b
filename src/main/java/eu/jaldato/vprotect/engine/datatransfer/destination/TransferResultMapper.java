/*
 * Extracts from a transfer result the byte count reported for the primary destination.
 */
package eu.jaldato.vprotect.engine.datatransfer.destination;

import eu.jaldato.vprotect.datatransfer.destination.api.DestinationRole;
import eu.jaldato.vprotect.datatransfer.transfer.result.TransferResult;

public final class TransferResultMapper {
    private TransferResultMapper() {
    }

    /**
     * Bytes the primary destination received; a result without a primary destination is an error.
     */
    public static long primaryTransferredBytes(TransferResult result) {
        // Takes the first PRIMARY entry in list order, so later primaries and all other roles are
        // ignored. An empty result list also throws.
        return result.destinationResults().stream()
                .filter(destination -> destination.role() == DestinationRole.PRIMARY)
                .findFirst()
                .map(destination -> destination.metrics().transferredBytes())
                .orElseThrow(() -> new IllegalStateException("Transfer result has no primary destination"));
    }
}
