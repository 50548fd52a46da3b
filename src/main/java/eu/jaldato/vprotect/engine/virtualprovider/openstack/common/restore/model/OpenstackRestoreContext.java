package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.restore.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The instance a restore creates: its name and flavor.
 */
@Getter
@AllArgsConstructor
public class OpenstackRestoreContext {
    private final String instanceName;
    private final String flavorId;
}
