/*
 * This node's record: its guid and its proxy VM UUID, which OpenstackNodeRepository reads and
 * updates.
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
public class OpenstackNode {
    private String guid;
    private String proxyVmUuid;
}
