package eu.jaldato.vprotect.engine.virtualprovider.openstack.strategy.sshtransfer.importflow;

import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.legacy.OpenStackServerApi;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.OpenstackHypervisorRepository;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.task.OpenstackRestoreTaskOperations;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.restore.instance.legacy.CinderVolumeImporterAfterInstanceCreation;

/**
 * Finishes an SSH-transfer restore once the instance exists.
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
}
