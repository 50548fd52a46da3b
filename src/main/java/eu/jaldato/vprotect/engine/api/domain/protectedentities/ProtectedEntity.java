/*
 * Abstract base holding the guid, uuid and name shared by protected entities such as
 * VirtualMachine.
 */
package eu.jaldato.vprotect.engine.api.domain.protectedentities;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public abstract class ProtectedEntity {
    private String guid;
    private String uuid;
    private String name;
}
