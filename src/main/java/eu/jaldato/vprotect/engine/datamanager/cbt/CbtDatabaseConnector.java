package eu.jaldato.vprotect.engine.datamanager.cbt;

/**
 * Reaches the block databases kept with earlier backups.
 */
public interface CbtDatabaseConnector {
}
