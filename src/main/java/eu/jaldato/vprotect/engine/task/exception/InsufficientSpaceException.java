/*
 * A checked exception carrying only a message; callers must catch or declare it.
 */
package eu.jaldato.vprotect.engine.task.exception;

public class InsufficientSpaceException extends Exception {
    public InsufficientSpaceException(String message) {
        super(message);
    }
}
