/*
 * Mutable holder of one address on a server network together with its MAC; AddressesResponse
 * groups these.
 */
package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model.address;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class AddressResponse {
    private String address;
    private String macAddress;
}
