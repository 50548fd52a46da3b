package eu.jaldato.vprotect.engine.api.domain.protectedentities;

import eu.jaldato.vprotect.engine.api.dto.NameAndGuid;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class VirtualMachine extends ProtectedEntity {
    private NameAndGuid project;

    /**
     * The folder a VM's backup files are kept in. Rubrik keeps VMs apart by name, so its container
     * carries the name before the guid; every other destination uses the guid alone.
     */
    public String getContainerName(boolean rubrikNaming) {
        return rubrikNaming ? getName().replaceAll("[^A-Za-z0-9_.-]", "_") + "_" + getGuid() : getGuid();
    }
}
