// Stands in for the engine host's thread operations: waiting is a real Thread.sleep.
package stubs.server;

import eu.jaldato.vprotect.engine.shared.registry.io.ThreadOps;

public final class SleepingThreadOps implements ThreadOps {
    @Override
    public void sleep(long millis) throws InterruptedException {
        Thread.sleep(millis);
    }
}
