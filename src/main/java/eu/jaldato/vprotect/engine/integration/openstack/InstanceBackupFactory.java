/*
 * Builds the InstanceBackup domain object for an OpenStack instance backup and prepares its
 * staging directory on disk. create derives the staging path from the node's general export path
 * and the VM's container name. It also resolves the export mode and the direct-transfer decision
 * for the task, and packs these into the result with the instance and backup identifiers. The
 * container-name style depends on usesRubrikNaming, which queries the backup destination
 * repository for the task's destination and for its rule's secondary destinations. The directory
 * is created after the object is built, through either the NIO path API or java.io.File depending
 * on a feature toggle.
 */
package eu.jaldato.vprotect.engine.integration.openstack;

import eu.jaldato.vprotect.engine.api.domain.Backup;
import eu.jaldato.vprotect.engine.api.domain.HypervisorManager;
import eu.jaldato.vprotect.engine.api.domain.Task;
import eu.jaldato.vprotect.engine.api.domain.protectedentities.VirtualMachine;
import eu.jaldato.vprotect.engine.api.dto.NameAndGuid;
import eu.jaldato.vprotect.engine.api.enums.BackupDestinationType;
import eu.jaldato.vprotect.engine.api.enums.VmExportImportMode;
import eu.jaldato.vprotect.engine.api.repository.BackupDestinationRepository;
import eu.jaldato.vprotect.engine.api.repository.NodeRepository;
import eu.jaldato.vprotect.engine.datatransfer.destination.DirectTransferPolicy;
import eu.jaldato.vprotect.engine.shared.registry.FileSystem;
import eu.jaldato.vprotect.engine.util.ExportImportUtils;
import eu.jaldato.vprotect.engine.util.FileUtil;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.domain.ExportTransferDecision;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.domain.InstanceBackup;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.domain.InstanceId;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.domain.StagingPath;
import eu.jaldato.vprotect.featuretoggle.client.usecase.ToggleClient;

import featuretoggle.FeatureToggleDefinitions;

import io.swagger.client.model.BackupLocation;

import java.io.File;
import java.util.Objects;

final class InstanceBackupFactory {
    private final NodeRepository nodeRepository;
    private final BackupDestinationRepository backupDestinationRepository;
    private final FileSystem fileSystem;
    private final ToggleClient toggleClient;

    InstanceBackupFactory(
            NodeRepository nodeRepository,
            BackupDestinationRepository backupDestinationRepository,
            FileSystem fileSystem,
            ToggleClient toggleClient
    ) {
        // All four collaborators are checked here, so a missing one fails at construction rather
        // than later inside create.
        this.nodeRepository = Objects.requireNonNull(nodeRepository, "Node repository is required");
        this.backupDestinationRepository = Objects.requireNonNull(
                backupDestinationRepository,
                "Backup destination repository is required"
        );
        this.fileSystem = Objects.requireNonNull(fileSystem, "File system is required");
        this.toggleClient = Objects.requireNonNull(toggleClient, "Toggle client is required");
    }

    public InstanceBackup create(VirtualMachine vm, Backup backup, Task task, boolean downloadImageFromGlance) {
        Objects.requireNonNull(vm, "Virtual machine is required");
        Objects.requireNonNull(backup, "Backup is required");
        Objects.requireNonNull(task, "Task is required");

        // Example: export root /export and container name web01 give the staging directory
        // /export/web01.
        String exportRoot = nodeRepository.getConfig().getGeneralSettings().getGeneralExportPath();
        StagingPath stagingPath = new StagingPath(
                String.format("%s/%s", exportRoot, vm.getContainerName(usesRubrikNaming(task)))
        );
        // The mode stored on the backup is resolved together with the task, and the same resolved
        // mode feeds both the transfer decision and the InstanceBackup.
        VmExportImportMode exportMode = ExportImportUtils.resolveVmExportImportMode(task, backup.getVmExportImportMode());
        HypervisorManager manager = task.getHypervisorManager();
        DirectTransferPolicy.Decision decision = DirectTransferPolicy.decide(task, backup.getType(), exportMode);
        // Maps the policy's reason one-to-one onto the domain enum. The switch expression lists
        // every case with no default, so adding a reason to the policy enum requires a matching
        // case here.
        ExportTransferDecision.Reason reason = switch (decision.reason()) {
            case MASTER_TOGGLE_DISABLED -> ExportTransferDecision.Reason.MASTER_TOGGLE_DISABLED;
            case NO_SUPPORTED_CAPABILITY -> ExportTransferDecision.Reason.NO_SUPPORTED_CAPABILITY;
            case SUPPORTED_CAPABILITY -> ExportTransferDecision.Reason.SUPPORTED_CAPABILITY;
        };
        // Transfer API support starts as UNDEFINED; this factory sets only the reason.
        ExportTransferDecision transferDecision = new ExportTransferDecision(
                reason,
                ExportTransferDecision.TransferApiSupport.UNDEFINED
        );
        // A task without a hypervisor manager gives a null manager GUID instead of an exception.
        InstanceBackup instance = new InstanceBackup(
                new InstanceId(vm.getUuid(), vm.getGuid()),
                backup.getGuid(),
                backup.getType(),
                stagingPath,
                downloadImageFromGlance,
                exportMode,
                manager == null ? null : manager.getGuid(),
                transferDecision
        );
        // The directory is created only after the InstanceBackup has been built, so an exception
        // while building it creates no directory.
        prepareStagingDirectory(stagingPath);
        return instance;
    }

    private void prepareStagingDirectory(StagingPath stagingPath) {
        String directory = stagingPath.directory();
        // With NIO_MIGRATION enabled the path comes from the injected FileSystem, otherwise from
        // java.io.File; both branches create the same directory string.
        if (toggleClient.isEnabled(FeatureToggleDefinitions.NIO_MIGRATION)) {
            FileUtil.createDirectory(fileSystem.getPath(directory));
        } else {
            FileUtil.createDirectory(new File(directory));
        }
    }

    // True when the task's destination, or any secondary destination of its rule, is Rubrik.
    private boolean usesRubrikNaming(Task task) {
        NameAndGuid destination = task.getBackupDestination();
        // The task's own destination is checked first and short-circuits, so the rule's
        // destinations are looked up only when that destination is absent or of another type.
        if (destination != null && isRubrikDestination(destination.getGuid())) {
            return true;
        }

        // Only SECONDARY-role destinations of the rule are considered. anyMatch stops at the first
        // match, and a task without a rule returns false.
        return task.getBackupRule()
                .map(rule -> rule.getRuleBackupDestinations().stream()
                        .anyMatch(ruleDestination -> ruleDestination.getRoleType() == BackupLocation.RoleTypeEnum.SECONDARY
                                && isRubrikDestination(ruleDestination.getBackupDestination().getGuid())))
                .orElse(false);
    }

    private boolean isRubrikDestination(String guid) {
        // Each call does a repository lookup by GUID, so usesRubrikNaming may query once for the
        // task destination and once per secondary rule destination.
        return backupDestinationRepository.get(guid).getType() == BackupDestinationType.RUBRIK;
    }
}
