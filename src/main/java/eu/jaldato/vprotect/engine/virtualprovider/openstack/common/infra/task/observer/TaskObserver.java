package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.task.observer;

/**
 * Observes a task's progress.
 */
public interface TaskObserver {
}
