/*
 * Looks up a backup destination by its guid.
 */
package eu.jaldato.vprotect.engine.api.repository;

import eu.jaldato.vprotect.engine.api.domain.BackupDestination;

public interface BackupDestinationRepository {
    BackupDestination get(String guid);
}
