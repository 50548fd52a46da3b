/*
 * Decides whether an export streams data directly or goes through staging. The reason is fixed at
 * construction. API support starts UNDEFINED and is settled later through resolveTransferSupport.
 * With SUPPORTED_CAPABILITY, that call must happen before isDirect, because isDirect throws while
 * support is still UNDEFINED.
 */
package eu.jaldato.vprotect.engine.virtualprovider.openstack.export.domain;

import java.util.Objects;

public final class ExportTransferDecision {

    public enum Reason {
        MASTER_TOGGLE_DISABLED,
        NO_SUPPORTED_CAPABILITY,
        SUPPORTED_CAPABILITY
    }

    public enum TransferApiSupport {
        UNDEFINED,
        SUPPORTED,
        UNSUPPORTED
    }

    private final Reason reason;
    /**
     * Unlike reason, this field is mutable because support is learned after the decision is built.
     */
    private TransferApiSupport apiSupport;


    public ExportTransferDecision(Reason reason, TransferApiSupport apiSupport) {
        this.reason = Objects.requireNonNull(reason, "Transfer decision reason is required");
        this.apiSupport = Objects.requireNonNull(apiSupport, "Transfer API support is required");
    }

    public Reason reason() {
        return reason;
    }

    public TransferApiSupport apiSupport() {
        return apiSupport;
    }

    public static ExportTransferDecision direct() {
        return new ExportTransferDecision(Reason.SUPPORTED_CAPABILITY, TransferApiSupport.UNDEFINED);
    }

    /**
     * SUPPORTED_CAPABILITY is refused here because, with that reason, transferMode would consult
     * apiSupport instead of returning STAGING.
     */
    public static ExportTransferDecision staging(Reason reason) {
        if (reason == Reason.SUPPORTED_CAPABILITY) {
            throw new IllegalArgumentException("Staging requires a rejection reason");
        }
        return new ExportTransferDecision(reason, TransferApiSupport.UNDEFINED);
    }

    /**
     * Ignored for any rejection reason, and once the value is UNSUPPORTED it stays that way. For
     * example, true then false gives UNSUPPORTED, and a later true leaves it UNSUPPORTED.
     * SUPPORTED, however, can still be downgraded.
     */
    public void resolveTransferSupport(boolean supported) {
        if (reason != Reason.SUPPORTED_CAPABILITY) {
            return;
        }
        if (apiSupport == TransferApiSupport.UNSUPPORTED) {
            return;
        }
        this.apiSupport = supported ? TransferApiSupport.SUPPORTED : TransferApiSupport.UNSUPPORTED;
    }

    public boolean isDirect() {
        return transferMode() == TransferMode.DIRECT;
    }

    /**
     * Any rejection reason yields STAGING whatever apiSupport holds. Only SUPPORTED_CAPABILITY
     * combined with SUPPORTED gives DIRECT.
     */
    private TransferMode transferMode() {
        if (reason != Reason.SUPPORTED_CAPABILITY) {
            return TransferMode.STAGING;
        }
        return switch (apiSupport) {
            case SUPPORTED -> TransferMode.DIRECT;
            case UNSUPPORTED -> TransferMode.STAGING;
            case UNDEFINED -> throw new IllegalStateException("Transfer API support not resolved");
        };
    }

    private enum TransferMode {
        DIRECT,
        STAGING
    }
}
