// Stands in for the central server's backup destination records, keyed by guid.
package stubs.server;

import eu.jaldato.vprotect.engine.api.domain.BackupDestination;
import eu.jaldato.vprotect.engine.api.repository.BackupDestinationRepository;

import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;

public final class InMemoryBackupDestinationRepository implements BackupDestinationRepository {
    private final Map<String, BackupDestination> destinations = new ConcurrentHashMap<>();

    public BackupDestination save(BackupDestination destination) {
        destinations.put(destination.getGuid(), destination);
        return destination;
    }

    @Override
    public BackupDestination get(String guid) {
        BackupDestination destination = destinations.get(guid);
        if (destination == null) {
            throw new NoSuchElementException("No backup destination " + guid);
        }
        return destination;
    }
}
