package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra;

/**
 * This node's OpenStack configuration.
 */
public interface OpenstackNodeConfiguration {
}
