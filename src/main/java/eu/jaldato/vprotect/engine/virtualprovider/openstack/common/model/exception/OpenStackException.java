/*
 * Base unchecked exception of the OpenStack provider; it can also keep a cause.
 */
package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model.exception;

public class OpenStackException extends RuntimeException {
    public OpenStackException(String message) {
        super(message);
    }

    public OpenStackException(String message, Throwable cause) {
        super(message, cause);
    }
}
