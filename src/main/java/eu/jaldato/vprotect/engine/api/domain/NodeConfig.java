/*
 * Node configuration whose general settings hold the general export path. Lombok builds accessors
 * and both constructors for the outer and nested classes.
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
public class NodeConfig {
    private GeneralSettings generalSettings;

    @Getter
    @Setter
    @NoArgsConstructor
    @AllArgsConstructor
    public static class GeneralSettings {
        private String generalExportPath;
    }
}
