/*
 * Unchecked exception carrying only a message about an export/import mode.
 */
package eu.jaldato.vprotect.engine.exception;

public class InvalidExportImportModeException extends RuntimeException {
    public InvalidExportImportModeException(String message) {
        super(message);
    }
}
