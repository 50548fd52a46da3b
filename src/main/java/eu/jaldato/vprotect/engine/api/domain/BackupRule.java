/*
 * The destinations a backup rule uses, starting as an empty list rather than null.
 */
package eu.jaldato.vprotect.engine.api.domain;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class BackupRule {
    private List<RuleBackupDestination> ruleBackupDestinations = new ArrayList<>();
}
