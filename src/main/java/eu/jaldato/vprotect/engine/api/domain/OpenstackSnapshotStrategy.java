/*
 * Snapshot strategies for OpenStack; a new Task starts with SNAPSHOT_PER_DISK.
 */
package eu.jaldato.vprotect.engine.api.domain;

public enum OpenstackSnapshotStrategy {
    SNAPSHOT_PER_DISK,
    GENERIC_VOLUME_GROUP
}
