package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.restore.volume.deploy;

import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.files.OpenstackDataTransfer;

/**
 * Copies a restored disk file into its volume when the data is not there yet.
 */
public class CopyDataIfRequired {
    private final OpenstackDataTransfer dataTransfer;

    public CopyDataIfRequired(OpenstackDataTransfer dataTransfer) {
        this.dataTransfer = dataTransfer;
    }
}
