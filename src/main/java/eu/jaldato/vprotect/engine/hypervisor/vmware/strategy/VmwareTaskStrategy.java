/*
 * Holds the shared state and helpers for VMware task strategies. The constructor stores the job's
 * collaborators and reads the transport-modes node property. init must run before any messaging,
 * because it builds the thread coordinator, progress monitor and connector message sender that
 * later calls use. waitForConnection replaces the sender with a fresh one after a pause, and close
 * stops whichever sender is current. The file helpers split restored backup files into config and
 * disk sets, and the config set is then uploaded and registered as a VM.
 */
package eu.jaldato.vprotect.engine.hypervisor.vmware.strategy;

import com.vmware.vim25.ManagedObjectReference;

import eu.jaldato.vprotect.engine.api.domain.Hypervisor;
import eu.jaldato.vprotect.engine.api.domain.Task;
import eu.jaldato.vprotect.engine.api.domain.protectedentities.VirtualMachine;
import eu.jaldato.vprotect.engine.api.enums.BackupFileFormat;
import eu.jaldato.vprotect.engine.common.properties.NodePropertiesFetcher;
import eu.jaldato.vprotect.engine.common.properties.NodeProperty;
import eu.jaldato.vprotect.engine.exception.ExternalAPIException;
import eu.jaldato.vprotect.engine.httpapi.performancemonitor.DataWriterPerformanceMonitor;
import eu.jaldato.vprotect.engine.hypervisor.vmware.ProgressMonitor;
import eu.jaldato.vprotect.engine.hypervisor.vmware.VmwareResourceFetcher;
import eu.jaldato.vprotect.engine.hypervisor.vmware.VmwareUtils;
import eu.jaldato.vprotect.engine.hypervisor.vmware.connection.Connection;
import eu.jaldato.vprotect.engine.hypervisor.vmware.connector.ConnectorMessageSender;
import eu.jaldato.vprotect.engine.hypervisor.vmware.http.HttpFilesUpload;
import eu.jaldato.vprotect.engine.hypervisor.vmware.stateregister.StateRegister;
import eu.jaldato.vprotect.engine.hypervisor.vmware.strategy.threadcoordinator.ThreadCoordinator;
import eu.jaldato.vprotect.engine.hypervisor.vmware.strategy.threadcoordinator.configuration.VMwareThreadCoordinationRouter;
import eu.jaldato.vprotect.engine.task.domain.RestoredBackupFile;

import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class VmwareTaskStrategy {
    private static final Logger log = LogManager.getLogger(VmwareTaskStrategy.class);

    protected final VmwareResourceFetcher resourceFetcher;
    protected final String passwordForJob;
    protected final Connection connection;
    protected final Hypervisor hypervisor;
    protected final Task task;
    protected final VirtualMachine vm;
    /**
     * Set by init from the task GUID rather than by the constructor, so it is null until init
     * runs.
     */
    protected String connectionUuid;
    protected ConnectorMessageSender messageSender;
    protected ProgressMonitor monitor;
    protected ThreadCoordinator threadCoordinator;
    /**
     * Ten seconds, kept in milliseconds because waitForConnection passes it to Thread.sleep.
     */
    protected static final long WAIT_FOR_CONNECTION = TimeUnit.SECONDS.toMillis(10);
    protected final String transportModes;

    VmwareTaskStrategy(VmwareResourceFetcher resourceFetcher, String passwordForJob, Connection connection,
                       Hypervisor hypervisor, Task task, VirtualMachine vm) {
        this.resourceFetcher = resourceFetcher;
        this.passwordForJob = passwordForJob;
        this.connection = connection;
        this.hypervisor = hypervisor;
        this.task = task;
        this.vm = vm;
        // Read once per strategy instance from node properties and kept in a final field.
        this.transportModes = new NodePropertiesFetcher().getProperty(NodeProperty.VMWARE_TRANSPORT_MODES);
    }

    public void init() {
        // The coordinator and monitor are built first because the message sender takes both of
        // them.
        threadCoordinator = VMwareThreadCoordinationRouter.createProd().createByToggle(task, vm);
        monitor = new ProgressMonitor(task, 90, vm, new DataWriterPerformanceMonitor());
        messageSender = new ConnectorMessageSender(passwordForJob, monitor, threadCoordinator);
        this.connectionUuid = task.getGuid();
    }

    /**
     * Retries a lost connector connection. It counts the retry on the register, stops the current
     * sender, waits WAIT_FOR_CONNECTION, then installs a new sender wired to the same monitor,
     * coordinator and register. If the sleep is interrupted, the exception propagates before a new
     * sender is created.
     */
    protected void waitForConnection(StateRegister register) throws InterruptedException {
        register.incrementRetryCount();
        messageSender.stop();
        Thread.sleep(WAIT_FOR_CONNECTION);
        messageSender = new ConnectorMessageSender(passwordForJob, monitor, threadCoordinator);
        messageSender.setStateRegisterForDaemonClient(register);
    }

    public void close() {
        // messageSender stays null until init runs, so closing an uninitialised strategy does
        // nothing.
        if (messageSender == null) {
            return;
        }
        messageSender.stop();
    }

    /**
     * Keeps the restored files whose format passes checkConfigFormat. Collecting into a set drops
     * entries that are equal to each other, and an empty list gives an empty set.
     */
    protected Set<RestoredBackupFile> getVmConfigFiles(List<RestoredBackupFile> restoredFiles) {
        return restoredFiles.stream().filter(this::checkConfigFormat).collect(Collectors.toSet());
    }

    private boolean checkConfigFormat(RestoredBackupFile restoredBackupFile) {
        // Full and incremental VM metadata and NVRAM formats count as config files; any other
        // format, such as RAW, is rejected.
        List<BackupFileFormat> configFormats = List.of(BackupFileFormat.VM_META_VMWARE, BackupFileFormat.NVRAM,
                BackupFileFormat.VM_META_VMWARE_INC, BackupFileFormat.NVRAM_INC);

        return configFormats.contains(restoredBackupFile.getBackupFile().getFormat());
    }

    /**
     * Only RAW-format files are treated as disk images; the config formats are picked up by
     * getVmConfigFiles instead.
     */
    protected Set<RestoredBackupFile> getVmDiskFiles(List<RestoredBackupFile> restoredFiles) {
        return restoredFiles.stream()
                .filter(file -> file.getBackupFile().getFormat().equals(BackupFileFormat.RAW))
                .collect(Collectors.toSet());
    }

    protected ManagedObjectReference importVmxConfFiles(Set<RestoredBackupFile> filesToUpload, String vmNameForRestore,
                                                        String datastoreName, boolean generateUuidForVm) {
        log.info("Starting restoring vmx config files");
        // An empty set fails at once, before any datacenter lookup or upload is attempted.
        if (filesToUpload.isEmpty()) {
            throw new ExternalAPIException("Missing vmx file");
        }
        // The upload needs a datacenter path, which is resolved from the datastore name the caller
        // passes.
        String dataCenterPath = resourceFetcher.fetchDataCenterPathByDataStoreName(datastoreName);
        HttpFilesUpload upload = VmwareUtils.createHttpFilesUpload(filesToUpload, vmNameForRestore, datastoreName,
                dataCenterPath, this.connection, generateUuidForVm, task, hypervisor,
                resourceFetcher);
        // The registered VM reference is read only after run returns, so it comes from this
        // upload.
        upload.run();
        log.info("Restoring vmx config file success");
        return upload.getRegisteredVMRef();
    }

    public ProgressMonitor getMonitor() {
        return monitor;
    }
}
