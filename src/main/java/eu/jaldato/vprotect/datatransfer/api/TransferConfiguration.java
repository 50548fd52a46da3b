package eu.jaldato.vprotect.datatransfer.api;

/**
 * A destination's transfer configuration, handed in by the caller.
 */
public interface TransferConfiguration {
}
