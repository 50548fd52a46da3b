package eu.jaldato.vprotect.engine.virtualprovider.openstack.strategy;

/**
 * Syncs an instance's disks with the central server, handed in by the caller.
 */
public interface OpenstackDiskSynchronizer {
}
