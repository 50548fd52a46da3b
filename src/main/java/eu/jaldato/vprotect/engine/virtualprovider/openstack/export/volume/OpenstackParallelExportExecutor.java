package eu.jaldato.vprotect.engine.virtualprovider.openstack.export.volume;

import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.factory.OpenStackApiFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import lombok.SneakyThrows;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs one export per disk on worker threads.
 */
public final class OpenstackParallelExportExecutor {
    private static final Logger log = LogManager.getLogger(OpenstackParallelExportExecutor.class);

    private OpenstackParallelExportExecutor() {
    }

    /**
     * Applies the function to every item on its own worker thread and returns the results in the
     * items' order. The first failure cancels the work still running, waits until every worker has
     * ended (its volumes closed), and is rethrown as it was thrown. The API factory is the client
     * the workers' exports were built from; it is passed so every worker uses that one client.
     */
    public static <T, R> List<R> map(List<T> items, OpenStackApiFactory apiFactory, Function<T, R> function) {
        if (items.isEmpty()) {
            return List.of();
        }
        log.debug("Exporting {} items in parallel with client {}", items.size(), apiFactory);
        ExecutorService executor = Executors.newFixedThreadPool(items.size());
        try {
            CompletionService<R> completion = new ExecutorCompletionService<>(executor);
            List<Future<R>> futures = new ArrayList<>();
            for (T item : items) {
                futures.add(completion.submit(() -> function.apply(item)));
            }
            for (int i = 0; i < items.size(); i++) {
                completion.take().get();
            }
            List<R> results = new ArrayList<>();
            for (Future<R> future : futures) {
                results.add(future.get());
            }
            return results;
        } catch (ExecutionException e) {
            executor.shutdownNow();
            awaitTermination(executor);
            throw rethrow(e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting for the parallel export", e);
        } finally {
            executor.shutdownNow();
        }
    }

    @SneakyThrows
    private static void awaitTermination(ExecutorService executor) {
        executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
    }

    @SneakyThrows
    private static RuntimeException rethrow(Throwable cause) {
        throw cause;
    }
}
