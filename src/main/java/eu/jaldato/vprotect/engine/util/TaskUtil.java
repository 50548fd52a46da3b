/*
 * Throws IllegalStateException when the task is CANCELLED or FAILED; every other state returns
 * normally.
 */
package eu.jaldato.vprotect.engine.util;

import eu.jaldato.vprotect.engine.api.domain.Task;
import eu.jaldato.vprotect.engine.api.enums.TaskState;

public final class TaskUtil {
    private TaskUtil() {
    }

    public static void checkIfTaskCancelledOrFailed(Task task) {
        if (task.getState() == TaskState.CANCELLED || task.getState() == TaskState.FAILED) {
            // For example "Task g1 is CANCELLED".
            throw new IllegalStateException("Task " + task.getGuid() + " is " + task.getState());
        }
    }
}
