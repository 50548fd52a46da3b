package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository;

/**
 * Backups as the central server keeps them.
 */
public interface OpenstackBackupRepository {
}
