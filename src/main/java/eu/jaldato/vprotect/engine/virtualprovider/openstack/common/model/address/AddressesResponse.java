/*
 * Record of a server's addresses, keyed by network name.
 */
package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model.address;

import java.util.List;
import java.util.Map;

/**
 * A server's addresses per network name.
 */
public record AddressesResponse(Map<String, List<AddressResponse>> all) {
    /**
     * Bean-style getter that returns the same map as all().
     */
    public Map<String, List<AddressResponse>> getAll() {
        return all;
    }
}
