/*
 * Kinds of work a Task performs, held in its type field.
 */
package eu.jaldato.vprotect.engine.api.enums;

public enum TaskType {
    EXPORT,
    RESTORE,
    MOUNT,
    UNMOUNT,
    DELETE,
    BACKUP_CLEANUP,
    BACKUP_DESTINATION_SYNC
}
