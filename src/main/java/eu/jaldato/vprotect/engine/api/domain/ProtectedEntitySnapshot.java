/*
 * Identifies a snapshot by guid and uuid; the CBT export methods take a previous and a current
 * one.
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
public class ProtectedEntitySnapshot {
    private String guid;
    private String uuid;
}
