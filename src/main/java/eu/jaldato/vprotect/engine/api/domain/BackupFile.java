/*
 * Describes one produced backup file: its path, its format, whether it can be mounted, the VM disk
 * it belongs to, its size and its storage type.
 */
package eu.jaldato.vprotect.engine.api.domain;

import eu.jaldato.vprotect.engine.api.dto.NameAndGuid;
import eu.jaldato.vprotect.engine.api.enums.BackupFileFormat;
import eu.jaldato.vprotect.engine.api.enums.UnderlyingStorageType;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BackupFile {
    /**
     * The only formats that isDisk treats as disk images.
     */
    private static final Set<BackupFileFormat> DISK_FORMATS = Set.of(BackupFileFormat.RAW, BackupFileFormat.RAW_INC);

    private String path;
    private BackupFileFormat format;
    private boolean mountable;
    private NameAndGuid vmDisk;
    private long size;
    private UnderlyingStorageType underlyingStorageType;

    /**
     * This constructor leaves size at 0 and underlyingStorageType null.
     */
    public BackupFile(String path, BackupFileFormat format, boolean mountable, NameAndGuid vmDisk) {
        this.path = path;
        this.format = format;
        this.mountable = mountable;
        this.vmDisk = vmDisk;
    }

    public boolean isDisk() {
        return DISK_FORMATS.contains(format);
    }
}
