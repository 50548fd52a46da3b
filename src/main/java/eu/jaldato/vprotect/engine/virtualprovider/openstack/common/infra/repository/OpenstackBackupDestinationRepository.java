package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository;

import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.model.OpenstackBackupDestination;

/**
 * Backup destinations as the central server keeps them.
 */
public interface OpenstackBackupDestinationRepository {
    OpenstackBackupDestination get(String guid);
}
