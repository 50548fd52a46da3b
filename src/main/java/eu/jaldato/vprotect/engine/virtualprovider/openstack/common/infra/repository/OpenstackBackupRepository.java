package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository;

/**
 * Backups as the central server keeps them.
 */
public interface OpenstackBackupRepository {
    /**
     * The guid of the virtual machine the backup belongs to.
     */
    String getVirtualMachineGuid(String backupGuid);
}
