package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra;

import java.io.IOException;

/**
 * Runs commands on this node (the proxy VM).
 */
public interface OpenstackCommandExecutor {
    /**
     * How many volumes are attached to this node right now, as its block devices show.
     */
    int countAttachedVolumes() throws IOException;
}
