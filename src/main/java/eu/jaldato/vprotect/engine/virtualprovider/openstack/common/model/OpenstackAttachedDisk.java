package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model;

/**
 * A volume attached to the proxy VM; partition is the device path it is read from.
 */
public record OpenstackAttachedDisk(int index, String uuid, String partition) {
}
