package eu.jaldato.vprotect.engine.datamanager.cbt;

import eu.jaldato.vprotect.engine.api.domain.Task;

/**
 * The CBT strategy for parallel exports: each worker thread gets its own block-database connector.
 */
public class OpenStackParallelCbtDiskAttachmentExportStrategy extends DiskAttachmentCBTExportStrategy {
    private final ThreadLocal<CbtDatabaseConnector> connectors;

    public OpenStackParallelCbtDiskAttachmentExportStrategy(CbtDatabaseConnectorFactory connectorFactory, Task task) {
        super(task);
        this.connectors = ThreadLocal.withInitial(connectorFactory::create);
    }

    @Override
    protected CbtDatabaseConnector connector() {
        return connectors.get();
    }
}
