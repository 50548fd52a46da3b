/*
 * Describes one disk of an instance being backed up and derives the artifact files written for it
 * under the staging path it shares with its backup. Each artifact file name starts with the disk
 * uuid and differs by suffix and format. The disk guid is carried into every artifact, which links
 * the artifact back to the disk.
 */
package eu.jaldato.vprotect.engine.virtualprovider.openstack.export.domain;

import eu.jaldato.vprotect.architecture.ddd.annotation.Entity;
import eu.jaldato.vprotect.architecture.ddd.annotation.Identity;
import eu.jaldato.vprotect.engine.api.enums.BackupFileFormat;

import java.nio.file.Path;

@Entity
public record Disk(@Identity String uuid,
                   String guid,
                   String name,
                   StagingPath stagingPath,
                   long size,
                   boolean present,
                   boolean excludedFromBackup,
                   boolean cinder) {

    /**
     * An excluded disk still gets a placeholder artifact, and it uses the same uuid + ".raw" name
     * as a full raw artifact of this disk.
     */
    public BackupArtifact excludedArtifact() {
        return new BackupArtifact(stagingPath.filePath(uuid + ".raw"), BackupFileFormat.EXCLUDED_DISK, guid, true);
    }

    public BackupArtifact rawArtifact(boolean incremental) {
        String extension = incremental ? ".raw.inc" : ".raw";
        return new BackupArtifact(stagingPath.filePath(uuid + extension), incremental ? BackupFileFormat.RAW_INC : BackupFileFormat.RAW, guid, true);
    }

    /**
     * Database and changed-block metadata artifacts are marked not mountable, while the raw and
     * excluded artifacts are mountable.
     */
    public BackupArtifact databaseArtifact(boolean incremental) {
        return new BackupArtifact(stagingPath.filePath(databaseArtifactFilename(incremental)),
                incremental ? BackupFileFormat.CBT_DATABASE_INC : BackupFileFormat.CBT_DATABASE,
                guid, false);
    }

    public BackupArtifact changedBlockMetadataArtifact() {
        return new BackupArtifact(stagingPath.filePath(changedBlockMetadataArtifactFilename()),
                BackupFileFormat.CBT_DISK_ATTACHMENT, guid, false);
    }

    public String databaseArtifactFilename(boolean incremental) {
        return uuid + (incremental ? ".db.inc" : ".db");
    }

    public String changedBlockMetadataArtifactFilename() {
        return uuid + ".cbt";
    }

    /**
     * Unlike databaseArtifactFilename, slashes in the uuid become dashes here. For example, uuid
     * a/b gives a path built from "a-b.db.inc".
     */
    public Path createSqliteSourcePathInc() {
        String sqlPath = this.stagingPath.filePath(uuid.replaceAll("/", "-") + ".db.inc");
        return Path.of(sqlPath);
    }

    /**
     * The size counts only when all three hold: present, not excluded and cinder. Otherwise the
     * result is 0, so an excluded 100-byte cinder disk contributes 0.
     */
    public long includedCinderSizeBytes() {
        return present && !excludedFromBackup && cinder ? size : 0L;
    }
}
