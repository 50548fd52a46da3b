/*
 * Levels an inventory sync can cover, from a whole hypervisor manager to a single VM.
 */
package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.inventorysync.byscope.model;

public enum InventoryScope {
    HYPERVISOR_MANAGER,
    AUTHENTICATION_DOMAIN,
    DOMAIN_PROJECT,
    PROJECT,
    EXPORT_SCOPE,
    VIRTUAL_MACHINE
}
