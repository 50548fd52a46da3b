/*
 * Mutable holder of a backup destination's guid and type, as
 * OpenstackBackupDestinationRepository.get returns it; Lombok generates the accessors and
 * constructors.
 */
package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.model;

import eu.jaldato.vprotect.engine.api.enums.BackupDestinationType;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class OpenstackBackupDestination {
    private String guid;
    private BackupDestinationType type;
}
