package eu.jaldato.vprotect.engine.hypervisor.vmware.connector;

import eu.jaldato.vprotect.engine.hypervisor.vmware.ProgressMonitor;
import eu.jaldato.vprotect.engine.hypervisor.vmware.stateregister.StateRegister;
import eu.jaldato.vprotect.engine.hypervisor.vmware.strategy.threadcoordinator.ThreadCoordinator;

/**
 * A VMware task's link to its connector daemon: it holds one slot of the thread coordinator from
 * construction until stop(), and keeps the state register the daemon client records in. It sends
 * nothing itself; the job's password and the monitor are taken but not used.
 */
public class ConnectorMessageSender {
    private final ProgressMonitor monitor;
    private final ThreadCoordinator threadCoordinator;
    private volatile StateRegister stateRegister;
    private boolean stopped;

    public ConnectorMessageSender(String passwordForJob, ProgressMonitor monitor, ThreadCoordinator threadCoordinator) {
        this.monitor = monitor;
        this.threadCoordinator = threadCoordinator;
        threadCoordinator.acquire();
    }

    /**
     * Gives the slot back once; later calls do nothing.
     */
    public synchronized void stop() {
        if (!stopped) {
            stopped = true;
            threadCoordinator.release();
        }
    }

    public synchronized boolean isStopped() {
        return stopped;
    }

    /**
     * The register the daemon client records its connection state in.
     */
    public void setStateRegisterForDaemonClient(StateRegister stateRegister) {
        this.stateRegister = stateRegister;
    }

    public StateRegister getStateRegister() {
        return stateRegister;
    }
}
