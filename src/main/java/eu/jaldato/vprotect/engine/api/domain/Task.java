/*
 * A unit of engine work: its type, state, hypervisor manager, backup destination, optional backup
 * rule and OpenStack snapshot strategy. A task built with the no-argument constructor starts
 * RUNNING with SNAPSHOT_PER_DISK.
 */
package eu.jaldato.vprotect.engine.api.domain;

import eu.jaldato.vprotect.engine.api.dto.NameAndGuid;
import eu.jaldato.vprotect.engine.api.enums.TaskState;
import eu.jaldato.vprotect.engine.api.enums.TaskType;

import java.util.Optional;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class Task {
    private String guid;
    private TaskType type;
    private TaskState state = TaskState.RUNNING;
    private HypervisorManager hypervisorManager;
    private NameAndGuid backupDestination;
    private BackupRule backupRule;
    private OpenstackSnapshotStrategy snapshotStrategy = OpenstackSnapshotStrategy.SNAPSHOT_PER_DISK;

    /**
     * Lombok generates no getter here because this one exists; it wraps a null rule in an empty
     * Optional, while the generated setter still takes a plain BackupRule.
     */
    public Optional<BackupRule> getBackupRule() {
        return Optional.ofNullable(backupRule);
    }
}
