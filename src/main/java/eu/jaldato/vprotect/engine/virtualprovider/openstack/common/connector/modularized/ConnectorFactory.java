package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.modularized;

/**
 * Creates connectors to a cloud, handed in by the caller.
 */
public interface ConnectorFactory {
}
