package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.restore.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A network allocated for the restored instance.
 */
@Getter
@AllArgsConstructor
public class OpenstackRestoredNetwork {
    private final String networkId;
}
