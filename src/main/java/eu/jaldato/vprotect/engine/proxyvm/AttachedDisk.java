package eu.jaldato.vprotect.engine.proxyvm;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A disk attached to a proxy VM; partition is the device path it is read from.
 */
@Getter
@AllArgsConstructor
public class AttachedDisk {
    private final int index;
    private final String uuid;
    private final String partition;
}
