package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra;

/**
 * This node's OpenStack configuration.
 */
public interface OpenstackNodeConfiguration {
    /**
     * How many volumes may be attached to the proxy VM at once.
     */
    int maxAttachedVolumes();
}
