/*
 * The two ways a destination can take data: DestinationArtifacts lists the modes it supports, and
 * open receives the one chosen.
 */
package eu.jaldato.vprotect.datatransfer.mode;

public enum TransferMode {
    STREAM,
    BLOCK_ACCESS
}
