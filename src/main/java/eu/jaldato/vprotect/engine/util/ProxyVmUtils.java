/*
 * Polls a device path every 200 ms until it appears or vanishes, failing with
 * IllegalStateException after two minutes or on interrupt.
 */
package eu.jaldato.vprotect.engine.util;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

public final class ProxyVmUtils {
    private static final long DEVICE_WAIT_MILLIS = TimeUnit.MINUTES.toMillis(2);
    private static final long POLL_MILLIS = 200;

    private ProxyVmUtils() {
    }

    /**
     * Waits, at most two minutes, until the device path exists (present true) or is gone (present
     * false).
     */
    public static void waitForDevice(String devicePath, boolean present) {
        // Wall-clock deadline, so a clock change moves it.
        long deadline = System.currentTimeMillis() + DEVICE_WAIT_MILLIS;
        // With present true the loop ends once the path exists; with false once it is gone. A path
        // already in that state returns at once.
        while (Files.exists(Path.of(devicePath)) != present) {
            // Checked only after a failed existence test, so a device arriving late still counts
            // until the deadline passes.
            if (System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("Device " + devicePath + (present ? " did not appear" : " did not disappear"));
            }
            try {
                // About 600 polls fit in the two minutes.
                Thread.sleep(POLL_MILLIS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before turning the interrupt into an unchecked
                // failure.
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Interrupted while waiting for device " + devicePath, e);
            }
        }
    }
}
