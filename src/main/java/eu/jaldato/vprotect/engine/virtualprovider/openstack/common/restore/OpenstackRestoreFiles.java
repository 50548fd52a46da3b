package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.restore;

/**
 * Where a restore's files lie.
 */
public record OpenstackRestoreFiles(String restoreDirectory) {
}
