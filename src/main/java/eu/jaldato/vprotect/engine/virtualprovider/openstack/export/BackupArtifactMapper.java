/*
 * Turns a BackupArtifact from the export step into the engine's BackupFile, either bound to a
 * known Disk with a measured size or described only by the artifact's own disk guid.
 */
package eu.jaldato.vprotect.engine.virtualprovider.openstack.export;

import eu.jaldato.vprotect.engine.api.domain.BackupFile;
import eu.jaldato.vprotect.engine.api.dto.NameAndGuid;
import eu.jaldato.vprotect.engine.api.enums.UnderlyingStorageType;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.domain.BackupArtifact;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.domain.Disk;

public final class BackupArtifactMapper {

    private BackupArtifactMapper() {
    }

    /**
     * The size is set after construction, since the constructor call passes none; the disk is
     * named by guid and name.
     */
    public static BackupFile toBackupFile(Disk disk, BackupArtifact artifact, long size) {
        BackupFile backupFile = new BackupFile(artifact.path(), artifact.format(), artifact.mountable(), new NameAndGuid(disk.guid(), disk.name()));
        backupFile.setSize(size);
        return backupFile;
    }

    /**
     * The size is left unset, the storage type is fixed to FILE, and the disk is identified by
     * guid alone.
     */
    public static BackupFile toBackupFile(BackupArtifact artifact) {
        return BackupFile.builder()
                .path(artifact.path())
                .underlyingStorageType(UnderlyingStorageType.FILE)
                .format(artifact.format())
                .mountable(artifact.mountable())
                .vmDisk(new NameAndGuid(artifact.diskGuid()))
                .build();
    }
}
