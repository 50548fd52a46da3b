/*
 * A backup destination identified by guid, with a name and a type; Lombok generates the accessors
 * and both constructors.
 */
package eu.jaldato.vprotect.engine.api.domain;

import eu.jaldato.vprotect.engine.api.enums.BackupDestinationType;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class BackupDestination {
    private String guid;
    private String name;
    private BackupDestinationType type;
}
