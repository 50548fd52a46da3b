package eu.jaldato.vprotect.engine.virtualprovider.openstack.strategy.diskattachment.importflow.cinder;

import eu.jaldato.vprotect.engine.shared.registry.FileSystem;
import eu.jaldato.vprotect.featuretoggle.client.usecase.ToggleClient;

/**
 * Finds a restored file on this node.
 */
public class LocalFileFetcher {
    private final ToggleClient toggleClient;
    private final FileSystem fileSystem;

    public LocalFileFetcher(ToggleClient toggleClient, FileSystem fileSystem) {
        this.toggleClient = toggleClient;
        this.fileSystem = fileSystem;
    }
}
