/*
 * Immutable view of the instance being backed up that derives its metadata file path and format
 * from the backup type.
 */
package eu.jaldato.vprotect.engine.virtualprovider.openstack.export.domain;

import eu.jaldato.vprotect.architecture.ddd.annotation.ValueObject;
import eu.jaldato.vprotect.engine.api.enums.BackupFileFormat;

import java.util.Objects;

@ValueObject
public record InstanceNova(InstanceId id,
                           OpenstackBackupType backupType,
                           StagingPath stagingPath) {

    /**
     * All three parts must be non-null because metadataPath uses each of them.
     */
    public InstanceNova {
        Objects.requireNonNull(id, "Instance is required");
        Objects.requireNonNull(backupType, "Backup type is required");
        Objects.requireNonNull(stagingPath, "Staging path is required");
    }

    /**
     * Built from the instance uuid plus .json, or .json.inc for incremental. For example, uuid i1
     * in a full backup gives filePath("i1.json").
     */
    public String metadataPath() {
        String extension = backupType.isIncremental() ? ".json.inc" : ".json";
        return stagingPath.filePath(id.uuid() + extension);
    }


    /**
     * Only the incremental flag of the backup type decides between the two formats.
     */
    public BackupFileFormat metadataFormat() {
        return backupType.isIncremental() ? BackupFileFormat.VM_META_OPENSTACK_INC : BackupFileFormat.VM_META_OPENSTACK;
    }
}
