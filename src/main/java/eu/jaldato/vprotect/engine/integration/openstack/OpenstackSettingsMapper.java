package eu.jaldato.vprotect.engine.integration.openstack;

import eu.jaldato.vprotect.engine.api.domain.OpenStackSettings;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model.OpenstackSettings;

/**
 * Maps the hypervisor manager's OpenStack settings to the OpenStack module's own; no settings means
 * every option off.
 */
final class OpenstackSettingsMapper {
    private OpenstackSettingsMapper() {
    }

    static OpenstackSettings map(OpenStackSettings settings) {
        if (settings == null) {
            return new OpenstackSettings(false, false);
        }
        return new OpenstackSettings(settings.isDownloadImageFromGlance(), settings.isAutoScanAuthDomains());
    }
}
