/*
 * Unchecked OpenStackException for configuration errors, built from a message only.
 */
package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model.exception;

public class OpenStackConfigurationException extends OpenStackException {
    public OpenStackConfigurationException(String message) {
        super(message);
    }
}
