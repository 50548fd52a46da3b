package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.modularized.http.infrastructure;

/**
 * OpenStack services whose endpoints a session resolves from the Keystone service catalog.
 */
public enum OpenstackService {
    IDENTITY,
    COMPUTE,
    BLOCK_STORAGE,
    NETWORK,
    IMAGE
}
