/*
 * Labels each destination's entry in a TransferResult as primary or secondary.
 */
package eu.jaldato.vprotect.datatransfer.destination.api;

public enum DestinationRole {
    PRIMARY,
    SECONDARY
}
