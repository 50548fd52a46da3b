/*
 * Fills each restored disk by attaching a new empty volume, sized to the restored file, to the
 * proxy VM this node runs on. It then waits for the volume's device, copies the file's data onto
 * it and detaches it. importVolumes looks up the proxy VM's uuid once and gives importVolume to
 * CinderVolumeImporter.importEach as the per-file step, along with a list that collects created
 * volume uuids. A feature toggle picks whether attach and detach go through the proxy VM provider
 * itself or through the disk operations helper, and the same choice holds for both within one
 * volume.
 */
package eu.jaldato.vprotect.engine.virtualprovider.openstack.strategy.diskattachment.importflow.cinder;

import eu.jaldato.vprotect.engine.shared.registry.io.ThreadOps;
import eu.jaldato.vprotect.engine.task.domain.RestoredBackupFile;
import eu.jaldato.vprotect.engine.util.ProxyVmUtils;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.factory.OpenStackApiFactory;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.modularized.OpenstackClientFactory;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.OpenstackDiskOperations;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.OpenstackNodeRepository;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.OpenstackProjectRepository;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.OpenstackVirtualMachineRepository;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.model.OpenstackVirtualMachineDisk;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.task.OpenstackRestoreTaskOperations;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model.OpenstackAttachedDisk;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model.timeout.TimeoutPolicy;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.restore.image.OpenstackImageImporter;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.restore.volume.deploy.CopyDataIfRequired;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.restore.volume.importflow.CinderVolumeImporter;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.volume.lifecycle.OpenStackVolumeManager;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.strategy.diskattachment.OpenStackProxyVmProvider;
import eu.jaldato.vprotect.featuretoggle.client.usecase.ToggleClient;

import featuretoggle.FeatureToggleDefinitions;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import lombok.SneakyThrows;
import lombok.extern.log4j.Log4j2;

/**
 * Restores disks by attaching new volumes to the proxy VM and writing the backed-up data into them.
 */
@Log4j2
public class CinderDiskAttachmentImporter implements CinderVolumeImporter {
    private final OpenstackDiskOperations diskOperations;
    private final OpenstackRestoreTaskOperations task;
    private final OpenStackVolumeManager volumeManager;
    private final ToggleClient toggleClient;
    private final OpenStackProxyVmProvider proxyVmProvider;
    private final CopyDataIfRequired copyDataIfRequired;
    private final OpenstackNodeRepository nodeRepository;
    /**
     * Resolves a RestoredBackupFile to a local path and throws NoSuchFileException when that path
     * is not a regular file.
     */
    private final LocalFileFetcher localFileFetcher;

    public CinderDiskAttachmentImporter(OpenStackApiFactory apiFactory,
                                        OpenstackDiskOperations diskOperations,
                                        OpenstackRestoreTaskOperations task,
                                        OpenstackImageImporter imageImporter,
                                        OpenStackVolumeManager volumeManager,
                                        ToggleClient toggleClient,
                                        OpenstackClientFactory clientRegistry,
                                        OpenStackProxyVmProvider proxyVmProvider,
                                        CopyDataIfRequired copyDataIfRequired,
                                        OpenstackVirtualMachineRepository virtualMachineRepository,
                                        OpenstackProjectRepository projectRepository,
                                        OpenstackNodeRepository nodeRepository,
                                        ThreadOps threadOps,
                                        LocalFileFetcher localFileFetcher,
                                        TimeoutPolicy timeoutPolicy,
                                        boolean autoScanAuthDomains) {
        this.diskOperations = diskOperations;
        this.task = task;
        this.volumeManager = volumeManager;
        this.toggleClient = toggleClient;
        this.proxyVmProvider = proxyVmProvider;
        this.copyDataIfRequired = copyDataIfRequired;
        this.nodeRepository = nodeRepository;
        this.localFileFetcher = localFileFetcher;
    }

    @Override
    public List<String> importVolumes(List<RestoredBackupFile> diskFiles) {
        // Read once per call, so every volume in the batch is attached to the same proxy VM.
        String proxyVmUuid = nodeRepository.getSelfInfo().getProxyVmUuid();
        // importEach is given the volume manager and a callback that takes each file and a list
        // into which created volume uuids are added; this class supplies only the per-file work.
        return CinderVolumeImporter.importEach(diskFiles, volumeManager, (file, created) -> importVolume(proxyVmUuid, file, created));
    }

    /**
     * The new volume stays attached to the proxy VM only while its data is written.
     */
    @SneakyThrows
    private void importVolume(String proxyVmUuid, RestoredBackupFile file, List<String> created) {
        // Fetched before any volume exists, so a missing file fails without attaching anything.
        Path source = localFileFetcher.fetch(file);
        // The volume is sized to the restored file in bytes: a 10737418240-byte file asks for a
        // 10737418240-byte volume, named by CinderVolumeImporter.volumeName.
        var disk = new OpenstackVirtualMachineDisk(null, null, CinderVolumeImporter.volumeName(file), Files.size(source), true, false);
        // Same toggle as the export's volume attacher: the new path goes to the proxy VM provider.
        boolean newAttacher = toggleClient.isEnabled(FeatureToggleDefinitions.OPENSTACK_NEW_VOLUME_ATTACHER);
        // The toggle is read once into newAttacher, so the finally block detaches through the same
        // path that attached even if the toggle changes during the copy.
        OpenstackAttachedDisk attached = newAttacher
                ? proxyVmProvider.attachEmptyDisk(proxyVmUuid, disk, null)
                : diskOperations.attachEmptyDisk(proxyVmProvider, proxyVmUuid, disk, null);
        // Recorded right after attaching and before the wait and copy, so the uuid is already in
        // the list if either of those steps throws.
        created.add(attached.uuid());
        log.info("Restoring {} into volume {} at {}", source, attached.uuid(), attached.partition());
        try {
            // The copy starts only after waitForDevice returns for the partition the attach
            // reported.
            ProxyVmUtils.waitForDevice(attached.partition(), true);
            copyDataIfRequired.copy(source, attached.partition());
        } finally {
            // Detach runs whether the copy succeeds or throws, so the volume is not left on the
            // proxy VM after this method. An exception from the detach itself replaces any
            // exception from the copy.
            if (newAttacher) {
                proxyVmProvider.detachDisk(proxyVmUuid, attached);
            } else {
                diskOperations.detachDisk(proxyVmProvider, proxyVmUuid, attached);
            }
        }
    }
}
