/*
 * Immutable pair of OpenStack switches; Lombok generates getters and an all-args constructor only.
 */
package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class OpenstackSettings {
    private final boolean downloadImageFromGlance;
    private final boolean autoScanAuthDomains;
}
