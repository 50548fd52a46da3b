/*
 * Wraps a non-null backup type and tells whether it is incremental; a null value fails
 * construction with NullPointerException.
 */
package eu.jaldato.vprotect.engine.virtualprovider.openstack.export.domain;

import eu.jaldato.vprotect.architecture.ddd.annotation.ValueObject;
import eu.jaldato.vprotect.engine.api.enums.BackupType;

import java.util.Objects;

@ValueObject
public record OpenstackBackupType(BackupType value) {

    public OpenstackBackupType {
        Objects.requireNonNull(value, "Backup type is required");
    }

    public boolean isIncremental() {
        return value == BackupType.INCREMENTAL;
    }
}
