/*
 * Mutable pairing of a hypervisor manager's guid with its immutable OpenstackSettings; to change
 * the settings, set a new object.
 */
package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class OpenstackHypervisorManagerConfig {
    private String hypervisorManagerGuid;
    private OpenstackSettings settings;
}
