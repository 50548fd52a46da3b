/*
 * Creates one empty Cinder volume per restored file, named by CinderVolumeImporter.volumeName and
 * sized to the file's byte length. The new ids are reported through the created list that
 * importEach passes in. No disk data is written here.
 */
package eu.jaldato.vprotect.engine.virtualprovider.openstack.strategy.sshtransfer.importflow;

import eu.jaldato.vprotect.engine.task.domain.RestoredBackupFile;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.ceph.OpenStackCephOperations;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.modularized.OpenstackConnectorProvider;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.OpenstackVirtualMachineDiskRepository;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.OpenstackVirtualMachineRepository;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.task.OpenstackRestoreTaskOperations;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.restore.image.OpenstackImageImporter;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.restore.volume.importflow.CinderVolumeImporter;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.volume.lifecycle.OpenStackVolumeManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import lombok.SneakyThrows;

/**
 * Restores disks by sending the backed-up data over SSH to the hypervisor that holds the volumes.
 * Here the volumes are only created, empty and sized for their data: the data follows once the
 * instance exists and its hypervisor is known (SshTransferImporterAfterInstanceCreation).
 */
public class CinderSshTransferImporter implements CinderVolumeImporter {
    private final OpenstackConnectorProvider connector;
    private final OpenstackRestoreTaskOperations task;
    private final OpenStackVolumeManager volumeManager;

    public CinderSshTransferImporter(OpenstackConnectorProvider connector,
                                     OpenstackRestoreTaskOperations task,
                                     OpenstackImageImporter imageImporter,
                                     OpenStackVolumeManager volumeManager,
                                     OpenStackCephOperations cephOperations,
                                     OpenstackVirtualMachineDiskRepository virtualMachineDiskRepository,
                                     OpenstackVirtualMachineRepository virtualMachineRepository) {
        this.connector = connector;
        this.task = task;
        this.volumeManager = volumeManager;
    }

    @Override
    public List<String> importVolumes(List<RestoredBackupFile> diskFiles) {
        // The id is added only after create returns, so a failed create adds nothing to the list.
        return CinderVolumeImporter.importEach(diskFiles, volumeManager, (file, created) -> created.add(createVolume(file)));
    }

    @SneakyThrows
    private String createVolume(RestoredBackupFile file) {
        // The restored path is read with Path.of directly rather than through LocalFileFetcher. A
        // missing file makes Files.size throw NoSuchFileException, rethrown as is by
        // @SneakyThrows, before any volume is created. A 5368709120-byte file asks for a
        // 5368709120-byte volume.
        return volumeManager.create(CinderVolumeImporter.volumeName(file), Files.size(Path.of(file.getRestoredPath()))).getId();
    }
}
