/*
 * Lifecycle states of a Task; a newly constructed Task starts RUNNING.
 */
package eu.jaldato.vprotect.engine.api.enums;

public enum TaskState {
    QUEUED,
    RUNNING,
    FINISHED,
    FAILED,
    CANCELLED
}
