/*
 * Gives OpenStack code every collaborator it needs through one object, one accessor each:
 * repositories, node, SCSI, disk and Ceph operations, file system, sleeping, SSH sessions, data
 * transfer, the toggle client and the Cbt database access. The interface holds no state; whether
 * repeated calls return the same object is up to the implementation.
 */
package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.modularized;

import eu.jaldato.vprotect.engine.datamanager.cbt.CbtDatabaseConnector;
import eu.jaldato.vprotect.engine.datamanager.cbt.CbtDatabaseConnectorFactory;
import eu.jaldato.vprotect.engine.remote.ssh.connector.SshConnector;
import eu.jaldato.vprotect.engine.shared.registry.FileSystem;
import eu.jaldato.vprotect.engine.shared.registry.io.ThreadOps;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.ceph.CephDeviceConnectorFactory;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.ceph.CephIncrementalOperations;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.OpenstackCommandExecutor;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.OpenstackDiskOperations;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.OpenstackNodeConfiguration;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.OpenstackScsiOperations;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.files.OpenstackDataTransferFactory;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.pure.PureHttpClientFactory;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.OpenstackAllocatedResourceRepository;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.OpenstackBackupDestinationRepository;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.OpenstackBackupFileRepository;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.OpenstackBackupRepository;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.OpenstackHypervisorRepository;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.OpenstackHypervisorStorageRepository;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.OpenstackNodeRepository;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.OpenstackProjectRepository;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.OpenstackSnapshotRequirementRepository;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.OpenstackStorageProviderRepository;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.OpenstackVirtualMachineDiskRepository;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.OpenstackVirtualMachineRepository;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.model.OpenstackHypervisor;
import eu.jaldato.vprotect.featuretoggle.client.usecase.ToggleClient;

/**
 * The runtime's collaborators for OpenStack work, handed in by the caller.
 */
public interface OpenstackInfra {
    /**
     * Toggle client for the OpenStack work.
     */
    ToggleClient toggleClient();

    /**
     * Paths built through getPath come from this file system rather than the platform default.
     */
    FileSystem fileSystem();

    /**
     * Waits go through ThreadOps.sleep instead of Thread.sleep.
     */
    ThreadOps threadOps();

    /**
     * The VM, disk, storage provider and hypervisor storage repositories, the command executor and
     * the node configuration are the same types the OpenStackCephOperations constructor takes.
     */
    OpenstackVirtualMachineRepository virtualMachineRepository();

    OpenstackVirtualMachineDiskRepository virtualMachineDiskRepository();

    OpenstackStorageProviderRepository storageProvider();

    OpenstackNodeConfiguration nodeConfiguration();

    OpenstackHypervisorStorageRepository hypervisorStorageRepository();

    /**
     * Command executor of the OpenStack node.
     */
    OpenstackCommandExecutor commandExecutor();

    OpenstackScsiOperations scsiOperations();

    OpenstackNodeRepository nodeRepository();

    OpenstackDiskOperations diskOperations();

    /**
     * Source of the changed extents that OpenStackCephOperations.changedExtents asks for with
     * "volume-" and "snapshot-" names.
     */
    CephIncrementalOperations cephIncrementalOperations();

    /**
     * Ceph device mapping, also taken by the OpenStackCephOperations constructor.
     */
    CephDeviceConnectorFactory cephDeviceConnectorFactory();

    OpenstackAllocatedResourceRepository allocatedResourceRepository();

    OpenstackSnapshotRequirementRepository snapshotRequirementRepository();

    PureHttpClientFactory pureHttpClientFactory();

    OpenstackProjectRepository projectRepository();

    OpenstackHypervisorRepository hypervisorRepository();

    OpenstackDataTransferFactory dataTransferFactory();

    /**
     * Factory for Cbt database connectors.
     */
    CbtDatabaseConnectorFactory cbtDatabaseConnectorFactory();

    /**
     * A ready Cbt database connector, offered next to its factory.
     */
    CbtDatabaseConnector cbtDatabaseConnector();

    /**
     * Backup, backup file and backup destination records each come from their own repository.
     */
    OpenstackBackupRepository backupRepository();

    OpenstackBackupFileRepository backupFileRepository();

    /**
     * Repository of backup destinations.
     */
    OpenstackBackupDestinationRepository backupDestinationRepository();

    /**
     * An SSH session to the hypervisor, for export; a restore takes its own from the task.
     */
    SshConnector getSshConnector(OpenstackHypervisor hypervisor);
}
