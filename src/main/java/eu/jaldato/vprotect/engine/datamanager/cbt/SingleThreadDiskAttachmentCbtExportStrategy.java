/*
 * CBT export whose methods all use the one connector given at construction; also defines the block
 * size used by every CBT reader.
 */
package eu.jaldato.vprotect.engine.datamanager.cbt;

import eu.jaldato.vprotect.engine.api.domain.Task;

/**
 * The CBT strategy for sequential exports: one shared block-database connector.
 */
public class SingleThreadDiskAttachmentCbtExportStrategy extends DiskAttachmentCBTExportStrategy {
    /**
     * 64 × 1024 = 65536 bytes; used for the reader block size and the copy buffer.
     */
    public static final int CBT_BLOCK_SIZE = 64 * 1024;

    private final CbtDatabaseConnector connector;

    public SingleThreadDiskAttachmentCbtExportStrategy(CbtDatabaseConnector connector, Task task) {
        super(task);
        this.connector = connector;
    }

    @Override
    protected CbtDatabaseConnector connector() {
        return connector;
    }
}
