// Stands in for the central server's node record: the configuration of the node the engine runs on.
package stubs.server;

import eu.jaldato.vprotect.engine.api.domain.NodeConfig;
import eu.jaldato.vprotect.engine.api.repository.NodeRepository;

public final class InMemoryNodeRepository implements NodeRepository {
    private final NodeConfig config;

    public InMemoryNodeRepository(String generalExportPath) {
        this.config = new NodeConfig(new NodeConfig.GeneralSettings(generalExportPath));
    }

    @Override
    public NodeConfig getConfig() {
        return config;
    }
}
