/*
 * Mutable holder of a VM as the central server keeps it; the VM's project is a nested
 * OpenstackProject, not an id.
 */
package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.model;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class OpenstackVirtualMachine {
    private String guid;
    private String uuid;
    private String name;
    private OpenstackProject project;
}
