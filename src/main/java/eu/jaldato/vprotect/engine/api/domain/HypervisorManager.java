/*
 * Describes a hypervisor manager: its guid, its kind, the export/import mode used for its VMs, and
 * OpenStack settings. Lombok generates the accessors and the no-argument constructor.
 */
package eu.jaldato.vprotect.engine.api.domain;

import eu.jaldato.vprotect.engine.api.enums.HypervisorManagerType;
import eu.jaldato.vprotect.engine.api.enums.VmExportImportMode;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class HypervisorManager {
    private String guid;
    private HypervisorManagerType type;
    private VmExportImportMode vmExportImportMode;
    private OpenStackSettings openStackSettings;
}
