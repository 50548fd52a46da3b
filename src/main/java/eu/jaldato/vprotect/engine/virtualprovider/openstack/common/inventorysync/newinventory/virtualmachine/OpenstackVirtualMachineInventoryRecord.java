package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.inventorysync.newinventory.virtualmachine;

/**
 * A VM as an inventory sync records it.
 */
public record OpenstackVirtualMachineInventoryRecord(String externalId, String name, String projectExternalId) {
}
