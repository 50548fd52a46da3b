package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository;

import eu.jaldato.vprotect.engine.api.domain.BackupFile;

import java.util.List;

/**
 * Backup files as the central server keeps them.
 */
public interface OpenstackBackupFileRepository {
    List<BackupFile> findByBackupGuid(String backupGuid);
}
