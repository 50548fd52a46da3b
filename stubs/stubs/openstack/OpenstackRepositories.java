// Stands for the central server's OpenStack records (node, VMs, disks, backups, backup files,
// destinations, snapshot requirements, storage providers), kept in maps; VMs are read from the cloud.
package stubs.openstack;

import eu.jaldato.vprotect.engine.api.domain.BackupFile;
import eu.jaldato.vprotect.engine.api.enums.UnderlyingStorageType;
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
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.model.OpenstackBackupDestination;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.model.OpenstackHypervisor;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.model.OpenstackNode;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.model.OpenstackProject;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.model.OpenstackStorageProvider;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.model.OpenstackVirtualMachine;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.model.OpenstackVirtualMachineDisk;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public final class OpenstackRepositories {
    private OpenstackRepositories() {
    }

    public static class Node implements OpenstackNodeRepository {
        private final OpenstackNode self;

        public Node(String guid, String proxyVmUuid) {
            this.self = new OpenstackNode(guid, proxyVmUuid);
        }

        @Override
        public synchronized OpenstackNode getSelfInfo() {
            return new OpenstackNode(self.getGuid(), self.getProxyVmUuid());
        }

        @Override
        public synchronized void updateProxyVmUuid(String proxyVmUuid) {
            self.setProxyVmUuid(proxyVmUuid);
        }
    }

    /** VM records as the inventory sync made them from the cloud: the guid is the server id. */
    public static class VirtualMachines implements OpenstackVirtualMachineRepository {
        private final InMemoryCloud cloud;
        private final Map<String, String> stagingDirectories = new ConcurrentHashMap<>();

        public VirtualMachines(InMemoryCloud cloud) {
            this.cloud = cloud;
        }

        @Override
        public OpenstackVirtualMachine getByUuidAndHvmGuid(String uuid, String hypervisorManagerGuid) {
            InMemoryCloud.Server server = cloud.server(uuid);
            InMemoryCloud.Project project = cloud.project(server.projectId);
            return new OpenstackVirtualMachine(server.id, server.id, server.name,
                    new OpenstackProject(project.id(), project.id(), project.name()));
        }

        public void putStagingDirectory(String vmGuid, String directory) {
            stagingDirectories.put(vmGuid, directory);
        }

        @Override
        public String stagingDirectory(String vmGuid) {
            return Optional.ofNullable(stagingDirectories.get(vmGuid)).orElseThrow();
        }
    }

    public static class VirtualMachineDisks implements OpenstackVirtualMachineDiskRepository {
        private final Map<String, OpenstackVirtualMachineDisk> byGuid = new ConcurrentHashMap<>();

        public void save(OpenstackVirtualMachineDisk disk) {
            byGuid.put(disk.getGuid(), disk);
        }

        @Override
        public OpenstackVirtualMachineDisk getByGuid(String guid) {
            return byGuid.get(guid);
        }

        /** The records here carry no VM, so the disk is found by its volume uuid alone. */
        @Override
        public OpenstackVirtualMachineDisk getByUuidAndVmGuid(String diskUuid, String vmGuid) {
            return byGuid.values().stream().filter(disk -> disk.getUuid().equals(diskUuid)).findFirst().orElseThrow();
        }
    }

    public static class Backups implements OpenstackBackupRepository {
        private final Map<String, String> vmGuidByBackup = new ConcurrentHashMap<>();

        public void save(String backupGuid, String vmGuid) {
            vmGuidByBackup.put(backupGuid, vmGuid);
        }

        @Override
        public String getVirtualMachineGuid(String backupGuid) {
            return vmGuidByBackup.get(backupGuid);
        }
    }

    public static class BackupFiles implements OpenstackBackupFileRepository {
        private final Map<String, List<BackupFile>> byBackup = new ConcurrentHashMap<>();

        public void save(String backupGuid, List<BackupFile> files) {
            byBackup.put(backupGuid, List.copyOf(files));
        }

        @Override
        public List<BackupFile> findByBackupGuid(String backupGuid) {
            return byBackup.getOrDefault(backupGuid, List.of());
        }
    }

    public static class BackupDestinations implements OpenstackBackupDestinationRepository {
        private final Map<String, OpenstackBackupDestination> byGuid = new ConcurrentHashMap<>();

        public void save(OpenstackBackupDestination destination) {
            byGuid.put(destination.getGuid(), destination);
        }

        @Override
        public OpenstackBackupDestination get(String guid) {
            return byGuid.get(guid);
        }
    }

    public static class SnapshotRequirements implements OpenstackSnapshotRequirementRepository {
        private final Map<String, UnderlyingStorageType> byDisk = new ConcurrentHashMap<>();

        public void require(String vmGuid, String diskUuid, UnderlyingStorageType storageType) {
            byDisk.put(vmGuid + "/" + diskUuid, storageType);
        }

        @Override
        public Optional<UnderlyingStorageType> findStorageType(String vmGuid, String diskUuid) {
            return Optional.ofNullable(byDisk.get(vmGuid + "/" + diskUuid));
        }
    }

    public static class StorageProviders implements OpenstackStorageProviderRepository {
        private final Map<String, OpenstackStorageProvider> byVolume = new ConcurrentHashMap<>();

        public void place(String volumeUuid, OpenstackStorageProvider provider) {
            byVolume.put(volumeUuid, provider);
        }

        @Override
        public Optional<OpenstackStorageProvider> findByVolumeUuid(String volumeUuid) {
            return Optional.ofNullable(byVolume.get(volumeUuid));
        }
    }

    public static class AllocatedResources implements OpenstackAllocatedResourceRepository {
    }

    public static class Hypervisors implements OpenstackHypervisorRepository {
        private final Map<String, OpenstackHypervisor> byHost = new ConcurrentHashMap<>();

        public void add(OpenstackHypervisor hypervisor) {
            byHost.put(hypervisor.getHost(), hypervisor);
        }

        @Override
        public OpenstackHypervisor getByHost(String host) {
            return Optional.ofNullable(host).map(byHost::get).orElseThrow(() -> new IllegalStateException("No hypervisor " + host));
        }
    }

    public static class HypervisorStorages implements OpenstackHypervisorStorageRepository {
    }

    public static class Projects implements OpenstackProjectRepository {
    }
}
