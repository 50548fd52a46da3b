package eu.jaldato.vprotect.engine.virtualprovider.openstack.export.volume;

import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.factory.OpenStackApiFactory;

import java.util.List;
import java.util.function.Function;

/**
 * Runs one export per disk on worker threads.
 */
public final class OpenstackParallelExportExecutor {
    private OpenstackParallelExportExecutor() {
    }

    public static <T, R> List<R> map(List<T> items, OpenStackApiFactory apiFactory, Function<T, R> function) {
        throw new UnsupportedOperationException("TODO");
    }
}
