/*
 * Pairs a guid with a name; the one-argument constructor leaves the name null.
 */
package eu.jaldato.vprotect.engine.api.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class NameAndGuid {
    private String guid;
    private String name;

    public NameAndGuid(String guid) {
        this.guid = guid;
    }
}
