package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.modularized;

import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.modularized.operations.SecurityGroupOperations;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.modularized.operations.ServerOperations;

import java.util.Optional;

/**
 * The connector to one cloud, handed in by the caller.
 */
public interface OpenstackConnectorProvider {
    ServerOperations server();

    SecurityGroupOperations securityGroup();

    Optional<String> fetchNovaMicroversionHeader();
}
