/*
 * Server states that ServerResponse can carry.
 */
package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model.type;

public enum StatusType {
    ACTIVE,
    BUILD,
    SHUTOFF,
    ERROR,
    DELETED
}
