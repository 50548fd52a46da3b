/*
 * Unchecked OpenStackException for failed disk attachments, built from a message only.
 */
package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model.exception;

public class OpenStackDiskAttachmentException extends OpenStackException {
    public OpenStackDiskAttachmentException(String message) {
        super(message);
    }
}
