package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.restore.image;

/**
 * Imports Glance images of a restore.
 */
public interface OpenstackImageImporter {
}
