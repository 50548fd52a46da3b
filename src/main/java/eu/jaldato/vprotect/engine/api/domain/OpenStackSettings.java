package eu.jaldato.vprotect.engine.api.domain;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * OpenStack settings of a hypervisor manager as the central server keeps them.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class OpenStackSettings {
    private boolean downloadImageFromGlance;
    private boolean autoScanAuthDomains;
}
