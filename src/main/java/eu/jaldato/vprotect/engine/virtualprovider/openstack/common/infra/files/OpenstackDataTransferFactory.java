/*
 * Creates an OpenstackDataTransfer tied to a given file-system progress monitor.
 */
package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.files;

import eu.jaldato.vprotect.engine.backupprovider.filesystem.FileSystemProgressMonitor;

public interface OpenstackDataTransferFactory {
    OpenstackDataTransfer forProgressMonitor(FileSystemProgressMonitor progressMonitor);
}
