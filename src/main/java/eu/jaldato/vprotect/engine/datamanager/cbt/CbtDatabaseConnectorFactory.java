package eu.jaldato.vprotect.engine.datamanager.cbt;

/**
 * Creates a CbtDatabaseConnector for each worker thread.
 */
public interface CbtDatabaseConnectorFactory {
    CbtDatabaseConnector create();
}
