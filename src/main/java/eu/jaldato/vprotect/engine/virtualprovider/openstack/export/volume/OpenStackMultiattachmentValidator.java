package eu.jaldato.vprotect.engine.virtualprovider.openstack.export.volume;

import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.modularized.OpenstackConnectorProvider;

import java.util.List;

/**
 * Tells whether any of the volumes may be attached to several servers at once.
 */
public class OpenStackMultiattachmentValidator {
    private final OpenstackConnectorProvider connector;

    public OpenStackMultiattachmentValidator(OpenstackConnectorProvider connector) {
        this.connector = connector;
    }

    public boolean isMultiattach(List<String> volumeIds) {
        return volumeIds.stream()
                .map(connector::getVolume)
                .anyMatch(volume -> Boolean.TRUE.equals(volume.multiattach()));
    }
}
