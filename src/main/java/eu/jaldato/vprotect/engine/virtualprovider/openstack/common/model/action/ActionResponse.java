/*
 * Outcome of an action: a success flag and the fault text.
 */
package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model.action;

public record ActionResponse(boolean success, String fault) {
}
