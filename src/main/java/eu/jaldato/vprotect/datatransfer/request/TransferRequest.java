package eu.jaldato.vprotect.datatransfer.request;

import eu.jaldato.vprotect.datatransfer.genericincremental.reader.GenericIncrementalReader;

import java.nio.file.Path;

/**
 * What to send and from where: the data comes from the reader when there is one, else from the
 * source file, else there is none (an empty placeholder).
 */
public record TransferRequest(String diskUuid, String fileName, Path source, GenericIncrementalReader reader) {
}
