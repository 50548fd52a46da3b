package eu.jaldato.vprotect.engine.virtualprovider.openstack.strategy.sshtransfer.importflow;

import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.ceph.OpenStackCephOperations;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.modularized.OpenstackConnectorProvider;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.OpenstackVirtualMachineDiskRepository;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.OpenstackVirtualMachineRepository;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.task.OpenstackRestoreTaskOperations;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.restore.image.OpenstackImageImporter;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.restore.volume.importflow.CinderVolumeImporter;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.volume.lifecycle.OpenStackVolumeManager;

/**
 * Restores disks by sending the backed-up data over SSH to the hypervisor that holds the volumes.
 */
public class CinderSshTransferImporter implements CinderVolumeImporter {
    private final OpenstackConnectorProvider connector;
    private final OpenstackRestoreTaskOperations task;
    private final OpenstackImageImporter imageImporter;
    private final OpenStackVolumeManager volumeManager;
    private final OpenStackCephOperations cephOperations;
    private final OpenstackVirtualMachineDiskRepository virtualMachineDiskRepository;
    private final OpenstackVirtualMachineRepository virtualMachineRepository;

    public CinderSshTransferImporter(OpenstackConnectorProvider connector,
                                     OpenstackRestoreTaskOperations task,
                                     OpenstackImageImporter imageImporter,
                                     OpenStackVolumeManager volumeManager,
                                     OpenStackCephOperations cephOperations,
                                     OpenstackVirtualMachineDiskRepository virtualMachineDiskRepository,
                                     OpenstackVirtualMachineRepository virtualMachineRepository) {
        this.connector = connector;
        this.task = task;
        this.imageImporter = imageImporter;
        this.volumeManager = volumeManager;
        this.cephOperations = cephOperations;
        this.virtualMachineDiskRepository = virtualMachineDiskRepository;
        this.virtualMachineRepository = virtualMachineRepository;
    }
}
