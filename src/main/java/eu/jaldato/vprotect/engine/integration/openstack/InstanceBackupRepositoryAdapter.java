/*
 * Implements the OpenStack export's InstanceBackupRepository on top of engine repositories, for
 * one VM, backup, task and hypervisor manager fixed at construction. create reads the manager's
 * OpenStack settings to decide whether images are downloaded from Glance. It then delegates
 * building the InstanceBackup and its staging directory to InstanceBackupFactory, and adds every
 * stored disk of the VM to the result. listImagesByInstance reads back only an instance's
 * Glance-type disks and turns them into ImageGlance values that inherit the instance's backup
 * type, staging path and download flag.
 */
package eu.jaldato.vprotect.engine.integration.openstack;

import eu.jaldato.vprotect.engine.api.RepositoryRegistry;
import eu.jaldato.vprotect.engine.api.domain.Backup;
import eu.jaldato.vprotect.engine.api.domain.HypervisorManager;
import eu.jaldato.vprotect.engine.api.domain.Task;
import eu.jaldato.vprotect.engine.api.domain.protectedentities.VirtualMachine;
import eu.jaldato.vprotect.engine.api.enums.VirtualMachineDiskType;
import eu.jaldato.vprotect.engine.api.repository.VirtualMachineDiskRepository;
import eu.jaldato.vprotect.engine.shared.registry.FileSystem;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model.OpenstackSettings;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.application.InstanceBackupRepository;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.domain.InstanceBackup;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.image.domain.ImageGlance;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.image.domain.ImageId;
import eu.jaldato.vprotect.featuretoggle.client.usecase.ToggleClient;

import java.util.List;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class InstanceBackupRepositoryAdapter implements InstanceBackupRepository {
    private static final Logger log = LogManager.getLogger(InstanceBackupRepositoryAdapter.class);

    private final InstanceBackupFactory factory;
    private final VirtualMachineDiskRepository virtualMachineDiskRepository;
    private final VirtualMachine vm;
    private final Backup backup;
    private final Task task;
    private final HypervisorManager hvManager;

    /**
     * Private, so construction goes through of. Only the registry is null-checked here; the
     * factory null-checks the node and destination repositories, file system and toggle client it
     * receives.
     */
    private InstanceBackupRepositoryAdapter(
            RepositoryRegistry repositories,
            FileSystem fileSystem,
            ToggleClient toggleClient,
            VirtualMachine vm,
            Backup backup,
            Task task,
            HypervisorManager hvManager
    ) {
        Objects.requireNonNull(repositories, "Repositories are required");
        this.factory = new InstanceBackupFactory(
                repositories.node(),
                repositories.backupDestination(),
                fileSystem,
                toggleClient
        );
        this.virtualMachineDiskRepository = repositories.virtualMachineDisk();
        this.vm = vm;
        this.backup = backup;
        this.task = task;
        this.hvManager = hvManager;
    }

    public static InstanceBackupRepositoryAdapter of(
            RepositoryRegistry repositories,
            FileSystem fileSystem,
            ToggleClient toggleClient,
            VirtualMachine vm,
            Backup backup,
            Task task,
            HypervisorManager hvManager
    ) {
        return new InstanceBackupRepositoryAdapter(
                repositories,
                fileSystem,
                toggleClient,
                vm,
                backup,
                task,
                hvManager
        );
    }

    @Override
    public InstanceBackup create() {
        // hvManager must be non-null, because its OpenStack settings are read before anything
        // else; the mapper converts them to the export module's settings model.
        OpenstackSettings openstackSettings = OpenstackSettingsMapper.map(hvManager.getOpenStackSettings());
        boolean downloadImageFromGlance = openstackSettings.isDownloadImageFromGlance();
        log.info("isDownloadImageFromGlance : {}", downloadImageFromGlance);

        // The factory also creates the staging directory, so calling create has a filesystem side
        // effect.
        InstanceBackup instance = factory.create(vm, backup, task, downloadImageFromGlance);

        // Disks are looked up by the instance GUID, not the OpenStack UUID. Each stored disk is
        // added with its presence and exclusion flags, and the last argument is true only for
        // Cinder volumes. A VM with no stored disks yields an instance with no disks added.
        virtualMachineDiskRepository.list(instance.instanceId().guid())
                .forEach(disk -> instance.addDisk(
                        disk.getUuid(),
                        disk.getGuid(),
                        disk.getName(),
                        disk.getSize(),
                        disk.isPresent(),
                        disk.isExcludedFromBackup(),
                        disk.getType() == VirtualMachineDiskType.OPENSTACK_CINDER
                ));

        return instance;
    }

    @Override
    public List<ImageGlance> listImagesByInstance(InstanceBackup instance) {
        Objects.requireNonNull(instance, "Instance backup is required");

        log.info("Fetching images as vm disk in server id: {}", instance.instanceId().uuid());
        // The repository filters by instance GUID and the OPENSTACK_GLANCE type. Each disk's UUID
        // and GUID form the ImageId, and the remaining values come from the instance, so every
        // image in the list shares its staging path and download flag. toList returns an
        // unmodifiable list.
        return virtualMachineDiskRepository
                .getByVmAndType(instance.instanceId().guid(), VirtualMachineDiskType.OPENSTACK_GLANCE)
                .stream()
                .map(disk -> new ImageGlance(
                        new ImageId(disk.getUuid(), disk.getGuid()),
                        instance.backupType(),
                        instance.stagingPath(),
                        disk.isPresent(),
                        disk.isExcludedFromBackup(),
                        instance.downloadImageFromGlance()
                ))
                .toList();
    }
}
