/*
 * A hypervisor known by its guid, with a display name and a host.
 */
package eu.jaldato.vprotect.engine.api.domain;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class Hypervisor {
    private String guid;
    private String name;
    private String host;
}
