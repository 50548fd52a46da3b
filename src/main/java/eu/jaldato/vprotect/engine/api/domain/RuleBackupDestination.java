/*
 * Pairs a backup destination's name and guid with the role it plays, using the role enum of the
 * generated BackupLocation client model.
 */
package eu.jaldato.vprotect.engine.api.domain;

import eu.jaldato.vprotect.engine.api.dto.NameAndGuid;

import io.swagger.client.model.BackupLocation;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class RuleBackupDestination {
    private BackupLocation.RoleTypeEnum roleType;
    private NameAndGuid backupDestination;
}
