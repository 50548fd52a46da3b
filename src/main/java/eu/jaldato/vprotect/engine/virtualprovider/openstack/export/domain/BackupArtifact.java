/*
 * Immutable record of one backup output file: its path, format, owning disk GUID and whether it is
 * mountable.
 */
package eu.jaldato.vprotect.engine.virtualprovider.openstack.export.domain;

import eu.jaldato.vprotect.architecture.ddd.annotation.ValueObject;
import eu.jaldato.vprotect.engine.api.enums.BackupFileFormat;

@ValueObject
public record BackupArtifact(String path, BackupFileFormat format, String diskGuid, boolean mountable) {
}
