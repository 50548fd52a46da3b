// Stands for the runtime that hands OpenStack work its collaborators: the openstack repositories and
// the proxy VM node over the in-memory cloud; parts owned by other hosts are plugged in by setters.
package stubs.openstack;

import eu.jaldato.vprotect.engine.datamanager.cbt.CbtDatabaseConnector;
import eu.jaldato.vprotect.engine.datamanager.cbt.CbtDatabaseConnectorFactory;
import eu.jaldato.vprotect.engine.remote.ssh.connector.SshConnector;
import eu.jaldato.vprotect.engine.shared.registry.FileSystem;
import eu.jaldato.vprotect.engine.shared.registry.io.ThreadOps;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.ceph.CephDeviceConnectorFactory;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.ceph.CephIncrementalOperations;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.modularized.OpenstackInfra;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.OpenstackCommandExecutor;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.OpenstackDiskOperations;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.OpenstackNodeConfiguration;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.OpenstackScsiOperations;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.files.OpenstackDataTransferFactory;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.pure.PureHttpClientFactory;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.model.OpenstackHypervisor;
import eu.jaldato.vprotect.featuretoggle.client.usecase.ToggleClient;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import lombok.Setter;
import lombok.experimental.Accessors;

@Setter
@Accessors(chain = true)
public class InMemoryOpenstackInfra implements OpenstackInfra {
    private final InMemoryCloud cloud;
    private ToggleClient toggleClient;
    private FileSystem fileSystem;
    private ThreadOps threadOps;
    private OpenstackNodeConfiguration nodeConfiguration = new ProxyVmNode.Configuration(4);
    private OpenstackScsiOperations scsiOperations = new ProxyVmNode.ScsiOperations();
    private OpenstackDiskOperations diskOperations;
    private CephIncrementalOperations cephIncrementalOperations;
    private CephDeviceConnectorFactory cephDeviceConnectorFactory;
    private PureHttpClientFactory pureHttpClientFactory;
    private OpenstackDataTransferFactory dataTransferFactory;
    private CbtDatabaseConnectorFactory cbtDatabaseConnectorFactory;
    private CbtDatabaseConnector cbtDatabaseConnector;
    private OpenstackRepositories.Node nodeRepository = new OpenstackRepositories.Node("node", null);
    private OpenstackCommandExecutor commandExecutor;
    private final OpenstackRepositories.VirtualMachines virtualMachineRepository;
    private final OpenstackRepositories.VirtualMachineDisks virtualMachineDiskRepository = new OpenstackRepositories.VirtualMachineDisks();
    private final OpenstackRepositories.StorageProviders storageProvider = new OpenstackRepositories.StorageProviders();
    private final OpenstackRepositories.HypervisorStorages hypervisorStorageRepository = new OpenstackRepositories.HypervisorStorages();
    private final OpenstackRepositories.AllocatedResources allocatedResourceRepository = new OpenstackRepositories.AllocatedResources();
    private final OpenstackRepositories.SnapshotRequirements snapshotRequirementRepository = new OpenstackRepositories.SnapshotRequirements();
    private final OpenstackRepositories.Projects projectRepository = new OpenstackRepositories.Projects();
    private final OpenstackRepositories.Hypervisors hypervisorRepository = new OpenstackRepositories.Hypervisors();
    private final OpenstackRepositories.Backups backupRepository = new OpenstackRepositories.Backups();
    private final OpenstackRepositories.BackupFiles backupFileRepository = new OpenstackRepositories.BackupFiles();
    private final OpenstackRepositories.BackupDestinations backupDestinationRepository = new OpenstackRepositories.BackupDestinations();

    private final Map<String, SshConnector> sshHosts = new HashMap<>();

    public InMemoryOpenstackInfra(InMemoryCloud cloud) {
        this.cloud = cloud;
        this.virtualMachineRepository = new OpenstackRepositories.VirtualMachines(cloud);
    }

    @Override
    public ToggleClient toggleClient() {
        return toggleClient;
    }

    @Override
    public FileSystem fileSystem() {
        return fileSystem;
    }

    @Override
    public ThreadOps threadOps() {
        return threadOps;
    }

    @Override
    public OpenstackRepositories.VirtualMachines virtualMachineRepository() {
        return virtualMachineRepository;
    }

    @Override
    public OpenstackRepositories.VirtualMachineDisks virtualMachineDiskRepository() {
        return virtualMachineDiskRepository;
    }

    @Override
    public OpenstackRepositories.StorageProviders storageProvider() {
        return storageProvider;
    }

    @Override
    public OpenstackNodeConfiguration nodeConfiguration() {
        return nodeConfiguration;
    }

    @Override
    public OpenstackRepositories.HypervisorStorages hypervisorStorageRepository() {
        return hypervisorStorageRepository;
    }

    /** Counts the volumes attached to the node's proxy VM unless another executor is plugged in. */
    @Override
    public OpenstackCommandExecutor commandExecutor() {
        return commandExecutor != null ? commandExecutor : new ProxyVmNode.CommandExecutor(cloud, nodeRepository);
    }

    @Override
    public OpenstackScsiOperations scsiOperations() {
        return scsiOperations;
    }

    @Override
    public OpenstackRepositories.Node nodeRepository() {
        return nodeRepository;
    }

    @Override
    public OpenstackDiskOperations diskOperations() {
        return diskOperations;
    }

    @Override
    public CephIncrementalOperations cephIncrementalOperations() {
        return cephIncrementalOperations;
    }

    @Override
    public CephDeviceConnectorFactory cephDeviceConnectorFactory() {
        return cephDeviceConnectorFactory;
    }

    @Override
    public OpenstackRepositories.AllocatedResources allocatedResourceRepository() {
        return allocatedResourceRepository;
    }

    @Override
    public OpenstackRepositories.SnapshotRequirements snapshotRequirementRepository() {
        return snapshotRequirementRepository;
    }

    @Override
    public PureHttpClientFactory pureHttpClientFactory() {
        return pureHttpClientFactory;
    }

    @Override
    public OpenstackRepositories.Projects projectRepository() {
        return projectRepository;
    }

    @Override
    public OpenstackRepositories.Hypervisors hypervisorRepository() {
        return hypervisorRepository;
    }

    @Override
    public OpenstackDataTransferFactory dataTransferFactory() {
        return dataTransferFactory;
    }

    @Override
    public CbtDatabaseConnectorFactory cbtDatabaseConnectorFactory() {
        return cbtDatabaseConnectorFactory;
    }

    @Override
    public CbtDatabaseConnector cbtDatabaseConnector() {
        return cbtDatabaseConnector;
    }

    @Override
    public OpenstackRepositories.Backups backupRepository() {
        return backupRepository;
    }

    @Override
    public OpenstackRepositories.BackupFiles backupFileRepository() {
        return backupFileRepository;
    }

    @Override
    public OpenstackRepositories.BackupDestinations backupDestinationRepository() {
        return backupDestinationRepository;
    }

    /** The SSH host standing for the hypervisor with this host name. */
    public InMemoryOpenstackInfra addSshHost(String host, SshConnector sshHost) {
        sshHosts.put(host, sshHost);
        return this;
    }

    @Override
    public SshConnector getSshConnector(OpenstackHypervisor hypervisor) {
        return Objects.requireNonNull(sshHosts.get(hypervisor.getHost()), "No SSH host " + hypervisor.getHost());
    }
}
