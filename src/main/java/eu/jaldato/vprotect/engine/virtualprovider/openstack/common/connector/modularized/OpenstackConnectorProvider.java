package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.modularized;

import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.modularized.operations.SecurityGroupOperations;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.modularized.operations.ServerOperations;

import java.util.Optional;

import org.openstack4j.model.storage.block.Volume;

/**
 * The connector to one cloud, handed in by the caller.
 */
public interface OpenstackConnectorProvider {
    ServerOperations server();

    SecurityGroupOperations securityGroup();

    Optional<String> fetchNovaMicroversionHeader();

    /**
     * The Cinder volume with this id.
     */
    Volume getVolume(String volumeId);
}
