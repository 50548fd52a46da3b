package eu.jaldato.vprotect.engine.inventory.byscope.gateway.infrastructure.threadexecutor;

/**
 * Runs inventory work on threads, handed in by the caller.
 */
public interface ThreadExecutor {
}
