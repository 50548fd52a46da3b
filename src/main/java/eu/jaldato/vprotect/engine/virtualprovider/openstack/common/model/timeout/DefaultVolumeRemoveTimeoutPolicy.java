/*
 * Fixed ten-minute timeout for volume removal; every call returns the same Duration.
 */
package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model.timeout;

import java.time.Duration;

public class DefaultVolumeRemoveTimeoutPolicy implements TimeoutPolicy {
    private static final Duration VOLUME_REMOVE_TIMEOUT = Duration.ofMinutes(10);

    @Override
    public Duration timeout() {
        return VOLUME_REMOVE_TIMEOUT;
    }
}
