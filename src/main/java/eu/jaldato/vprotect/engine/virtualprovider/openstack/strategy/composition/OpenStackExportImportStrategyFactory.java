/*
 * Picks the concrete export/import strategy for a task. The effective mode is resolved from the
 * task and the requested backup mode, and a switch then selects the builder for that mode. Both
 * disk-attachment modes build the disk-attachment orchestrator, which receives every argument
 * including the transfer API. SSH transfer builds the SSH strategy from a smaller set of
 * arguments. Any other mode fails with an exception. The overload without a transfer API delegates
 * to the full one with an unsupported transfer API.
 */
package eu.jaldato.vprotect.engine.virtualprovider.openstack.strategy.composition;

import eu.jaldato.vprotect.engine.api.domain.Task;
import eu.jaldato.vprotect.engine.api.enums.VmExportImportMode;
import eu.jaldato.vprotect.engine.datatransfer.destination.EngineTransferApi;
import eu.jaldato.vprotect.engine.exception.InvalidExportImportModeException;
import eu.jaldato.vprotect.engine.util.ExportImportUtils;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.modularized.OpenstackClientFactory;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.modularized.OpenstackConnectorProvider;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.modularized.OpenstackInfra;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.model.OpenstackProject;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model.OpenstackHypervisorManagerConfig;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.strategy.OpenStackExportImportStrategy;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.strategy.OpenstackDiskSynchronizer;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.strategy.OpenstackSnapshotOperations;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.strategy.diskattachment.OpenstackDiskAttachmentOrchestrator;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.strategy.sshtransfer.SshTransferOpenStackImportExportStrategy;
import eu.jaldato.vprotect.featuretoggle.client.usecase.ToggleClient;

public class OpenStackExportImportStrategyFactory {

    private OpenStackExportImportStrategyFactory() {
    }

    /**
     * For callers that have no engine transfer API.
     */
    public static OpenStackExportImportStrategy create(OpenstackSnapshotOperations snapshotOperations,
                                                      OpenstackDiskSynchronizer diskSynchronizer,
                                                      OpenstackHypervisorManagerConfig hypervisorConfig,
                                                      Task task,
                                                      VmExportImportMode backupMode,
                                                      OpenstackProject taskProject,
                                                      OpenstackConnectorProvider openstackConnector,
                                                      OpenstackClientFactory openstackClientRegistry,
                                                      ToggleClient toggleClient,
                                                      OpenstackInfra infra) {
        // EngineTransferApi.unsupported() fills the missing argument, so the full overload always
        // receives a non-null transfer API from this path.
        return create(snapshotOperations, diskSynchronizer, hypervisorConfig, task, backupMode, taskProject, openstackConnector, openstackClientRegistry, toggleClient, infra, EngineTransferApi.unsupported());
    }

    public static OpenStackExportImportStrategy create(OpenstackSnapshotOperations snapshotOperations,
                                                      OpenstackDiskSynchronizer diskSynchronizer,
                                                      OpenstackHypervisorManagerConfig hypervisorConfig,
                                                      Task task,
                                                      VmExportImportMode backupMode,
                                                      OpenstackProject taskProject,
                                                      OpenstackConnectorProvider openstackConnector,
                                                      OpenstackClientFactory openstackClientRegistry,
                                                      ToggleClient toggleClient,
                                                      OpenstackInfra infra,
                                                      EngineTransferApi transferApi) {
        // The switch uses this resolved mode, which depends on both the task and backupMode, not
        // the backupMode argument directly.
        VmExportImportMode mode = ExportImportUtils.resolveVmExportImportMode(task, backupMode);
        OpenStackExportImportStrategy exportStrategy;
        // If the resolved mode were null, switching on the enum would throw NullPointerException
        // before the default branch runs.
        switch (mode) {
            // The mode itself is not passed to the orchestrator, so both disk-attachment modes get
            // an identically built strategy from this method.
            case DISK_ATTACHMENT_CHANGED_BLOCK_TRACKING:
            case DISK_ATTACHMENT:
                exportStrategy = OpenstackDiskAttachmentOrchestrator.withConnectToOpenstack(
                        snapshotOperations,
                        diskSynchronizer,
                        hypervisorConfig,
                        task,
                        taskProject,
                        openstackConnector,
                        toggleClient,
                        openstackClientRegistry,
                        infra,
                        transferApi
                );
                break;
            // This branch does not use snapshotOperations, taskProject or transferApi. A transfer
            // API passed with SSH_TRANSFER mode is therefore dropped.
            case SSH_TRANSFER:
                exportStrategy = SshTransferOpenStackImportExportStrategy.create(diskSynchronizer,
                        hypervisorConfig,
                        task,
                        openstackConnector,
                        openstackClientRegistry,
                        toggleClient,
                        infra
                );
                break;
            // Any mode without a case, such as a newly added enum value, fails here. The message
            // includes the mode's name.
            default:
                throw new InvalidExportImportModeException("Invalid export import mode: " + mode);
        }
        return exportStrategy;
    }
}
