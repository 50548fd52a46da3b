package eu.jaldato.vprotect.engine.inventory.byscope.gateway.infrastructure.sender;

/**
 * Sends inventory to the central server, handed in by the caller.
 */
public interface ServerConnector {
}
