/*
 * A mutable backup record holding a guid, a full or incremental type, an export mode, a snapshot
 * and the files produced.
 */
package eu.jaldato.vprotect.engine.api.domain;

import eu.jaldato.vprotect.engine.api.enums.BackupType;
import eu.jaldato.vprotect.engine.api.enums.VmExportImportMode;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class Backup {
    private String guid;
    private BackupType type;
    private VmExportImportMode vmExportImportMode;
    private ProtectedEntitySnapshot snapshot;
    /**
     * Starts as an empty list rather than null, so files can be added right away.
     */
    private List<BackupFile> backupFiles = new ArrayList<>();

    /**
     * Leaves the export mode and snapshot null until they are set.
     */
    public Backup(String guid, BackupType type) {
        this.guid = guid;
        this.type = type;
    }
}
