package eu.jaldato.vprotect.engine.hypervisor.vmware;

import eu.jaldato.vprotect.engine.api.domain.Task;
import eu.jaldato.vprotect.engine.api.domain.protectedentities.VirtualMachine;
import eu.jaldato.vprotect.engine.httpapi.performancemonitor.DataWriterPerformanceMonitor;

/**
 * Progress of a VMware task for one VM. maxPercent is the share of the task's progress, in percent,
 * that this monitor reports up to.
 */
public class ProgressMonitor {
    private final Task task;
    private final int maxPercent;

    public ProgressMonitor(Task task, int maxPercent, VirtualMachine vm, DataWriterPerformanceMonitor performanceMonitor) {
        this.task = task;
        this.maxPercent = maxPercent;
    }
}
