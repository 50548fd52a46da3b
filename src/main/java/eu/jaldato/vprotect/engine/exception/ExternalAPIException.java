/*
 * Unchecked exception for external API failures, built with or without a cause.
 */
package eu.jaldato.vprotect.engine.exception;

public class ExternalAPIException extends RuntimeException {
    public ExternalAPIException(String message) {
        super(message);
    }

    public ExternalAPIException(String message, Throwable cause) {
        super(message, cause);
    }
}
