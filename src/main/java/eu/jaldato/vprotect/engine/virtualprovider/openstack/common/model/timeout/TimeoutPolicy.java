package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model.timeout;

import java.time.Duration;

/**
 * How long to wait for a volume operation to finish.
 */
public interface TimeoutPolicy {
    Duration timeout();
}
