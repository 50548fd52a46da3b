/*
 * Supplies the configuration of this node.
 */
package eu.jaldato.vprotect.engine.api.repository;

import eu.jaldato.vprotect.engine.api.domain.NodeConfig;

public interface NodeRepository {
    NodeConfig getConfig();
}
