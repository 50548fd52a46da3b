package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository;

/**
 * Backup files as the central server keeps them.
 */
public interface OpenstackBackupFileRepository {
}
