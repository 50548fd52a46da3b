/*
 * Full or incremental backup; a chain containing an INCREMENTAL backup needs merging.
 */
package eu.jaldato.vprotect.engine.api.enums;

public enum BackupType {
    FULL,
    INCREMENTAL
}
