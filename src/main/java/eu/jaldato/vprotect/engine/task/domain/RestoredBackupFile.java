package eu.jaldato.vprotect.engine.task.domain;

import eu.jaldato.vprotect.engine.api.domain.BackupFile;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * A backup file brought back from the destination, with the local path it was restored to.
 */
@Getter
@AllArgsConstructor
@EqualsAndHashCode
public class RestoredBackupFile {
    private final BackupFile backupFile;
    private final String restoredPath;
}
