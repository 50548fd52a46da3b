/*
 * Mutable holder of a project's guid, externalId and name; OpenstackVirtualMachine embeds it as
 * its project.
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
public class OpenstackProject {
    private String guid;
    private String externalId;
    private String name;
}
