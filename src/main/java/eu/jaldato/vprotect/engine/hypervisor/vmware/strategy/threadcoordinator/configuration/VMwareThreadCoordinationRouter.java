package eu.jaldato.vprotect.engine.hypervisor.vmware.strategy.threadcoordinator.configuration;

import eu.jaldato.vprotect.engine.api.domain.Task;
import eu.jaldato.vprotect.engine.api.domain.protectedentities.VirtualMachine;
import eu.jaldato.vprotect.engine.hypervisor.vmware.strategy.threadcoordinator.ThreadCoordinator;

/**
 * Builds the thread coordinator of a VMware task. The production setting lets one connector thread
 * run per VM of a task.
 */
public final class VMwareThreadCoordinationRouter {
    private static final int PROD_THREADS_PER_VM = 1;

    private final int threadsPerVm;

    private VMwareThreadCoordinationRouter(int threadsPerVm) {
        this.threadsPerVm = threadsPerVm;
    }

    public static VMwareThreadCoordinationRouter createProd() {
        return new VMwareThreadCoordinationRouter(PROD_THREADS_PER_VM);
    }

    public ThreadCoordinator createByToggle(Task task, VirtualMachine vm) {
        return new ThreadCoordinator("task " + task.getGuid() + ", VM " + vm.getGuid(), threadsPerVm);
    }
}
