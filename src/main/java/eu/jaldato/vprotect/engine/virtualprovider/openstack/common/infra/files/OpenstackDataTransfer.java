package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.files;

import eu.jaldato.vprotect.engine.backupprovider.filesystem.FileSystemProgressMonitor;

/**
 * Copies restored data into volumes, reporting progress to its monitor.
 */
public class OpenstackDataTransfer {
    private final FileSystemProgressMonitor progressMonitor;

    public OpenstackDataTransfer(FileSystemProgressMonitor progressMonitor) {
        this.progressMonitor = progressMonitor;
    }
}
