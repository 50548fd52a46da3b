/*
 * Uploads each restored disk file over its volume's file on the hypervisor the created instance
 * runs on, using one SSH connector for all of them.
 */
package eu.jaldato.vprotect.engine.virtualprovider.openstack.strategy.sshtransfer.importflow;

import eu.jaldato.vprotect.engine.remote.ssh.connector.SshConnector;
import eu.jaldato.vprotect.engine.task.domain.RestoredBackupFile;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.legacy.OpenStackServerApi;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.OpenstackHypervisorRepository;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.task.OpenstackRestoreTaskOperations;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.restore.instance.legacy.CinderVolumeImporterAfterInstanceCreation;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.strategy.sshtransfer.SshTransferOpenStackImportExportStrategy;

import java.nio.file.Path;
import java.util.List;

import lombok.SneakyThrows;

/**
 * Finishes an SSH-transfer restore once the instance exists: writes each restored file over its
 * volume on the hypervisor the instance runs on.
 */
public class SshTransferImporterAfterInstanceCreation implements CinderVolumeImporterAfterInstanceCreation {
    private final OpenstackRestoreTaskOperations restoreTask;
    private final OpenStackServerApi serverApi;
    private final OpenstackHypervisorRepository hypervisorRepository;

    public SshTransferImporterAfterInstanceCreation(OpenstackRestoreTaskOperations restoreTask,
                                                    OpenStackServerApi serverApi,
                                                    OpenstackHypervisorRepository hypervisorRepository) {
        this.restoreTask = restoreTask;
        this.serverApi = serverApi;
        this.hypervisorRepository = hypervisorRepository;
    }

    @Override
    @SneakyThrows
    public void afterInstanceCreation(String instanceId, List<RestoredBackupFile> diskFiles, List<String> volumeIds) {
        // The instance's hypervisor hostname is mapped to a hypervisor record and then to its SSH
        // connector; this lookup needs the instance to exist.
        SshConnector ssh = restoreTask.getSshConnector(hypervisorRepository.getByHost(serverApi.hypervisorHostname(instanceId)));
        // Files and volume ids are paired by index: diskFiles.get(i) overwrites
        // volume-<volumeIds.get(i)>. Both lists must therefore be in the same order, and volumeIds
        // must be at least as long as diskFiles, or get throws IndexOutOfBoundsException.
        for (int i = 0; i < diskFiles.size(); i++) {
            // Uploads run one after another, so an exception from one stops the loop and leaves
            // the later volumes without data.
            ssh.upload(Path.of(diskFiles.get(i).getRestoredPath()), SshTransferOpenStackImportExportStrategy.volumePath(volumeIds.get(i)));
        }
    }
}
