/*
 * A VM disk with identity, name, size, presence and backup-exclusion flags and type. It can be
 * built with the Lombok builder or either constructor; unset builder fields stay 0, false or null.
 */
package eu.jaldato.vprotect.engine.api.domain;

import eu.jaldato.vprotect.engine.api.enums.VirtualMachineDiskType;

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
public class VirtualMachineDisk {
    private String guid;
    private String uuid;
    private String name;
    private long size;
    private boolean present;
    private boolean excludedFromBackup;
    private VirtualMachineDiskType type;
}
