package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra;

/**
 * Runs commands on this node (the proxy VM).
 */
public interface OpenstackCommandExecutor {
}
