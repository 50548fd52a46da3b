package eu.jaldato.vprotect.engine.virtualprovider.openstack.export.volume;

/**
 * Whether an attached volume is exported whole or as the changes since the previous snapshot.
 */
enum ExportMode {
    FULL,
    INCREMENTAL
}
