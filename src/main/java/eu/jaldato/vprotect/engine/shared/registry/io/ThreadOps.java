package eu.jaldato.vprotect.engine.shared.registry.io;

/**
 * Thread operations the engine waits through, handed in by the caller.
 */
public interface ThreadOps {
    void sleep(long millis) throws InterruptedException;
}
