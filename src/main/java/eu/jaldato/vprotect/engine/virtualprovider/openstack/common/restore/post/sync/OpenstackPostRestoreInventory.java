package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.restore.post.sync;

import java.util.List;

/**
 * What a restore created, for the inventory sync that follows it.
 */
public record OpenstackPostRestoreInventory(String instanceId, List<String> volumeIds) {
}
