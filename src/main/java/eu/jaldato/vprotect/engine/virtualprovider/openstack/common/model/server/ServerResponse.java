/*
 * Mutable holder of a server's id, name, status and addresses; status is a StatusType, so it can
 * only hold values from that enum.
 */
package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model.server;

import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model.address.AddressesResponse;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model.type.StatusType;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class ServerResponse {
    private String externalId;
    private String name;
    private StatusType status;
    private AddressesResponse addresses;
}
