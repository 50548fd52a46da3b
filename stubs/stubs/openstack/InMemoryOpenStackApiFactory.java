// Stands for the cloud's Nova and Cinder APIs as seen by one client scoped to a project (and a Nova
// microversion): volume listing, snapshot lookup, volumes from snapshots, attach/detach, transfers.
package stubs.openstack;

import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.factory.OpenStackApiFactory;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.legacy.OpenStackServerApi;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.legacy.OpenStackVolumeApi;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.model.OpenstackVirtualMachineDisk;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model.server.ServerResponse;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.snapshot.OpenStackSnapshotManager;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.volume.lifecycle.OpenStackVolumeManager;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.volume.lifecycle.VolumeFromSnapshotManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.openstack4j.model.compute.VolumeAttachment;
import org.openstack4j.model.storage.block.Volume;
import org.openstack4j.model.storage.block.VolumeSnapshot;
import org.openstack4j.model.storage.block.VolumeTransfer;
import org.openstack4j.openstack.compute.domain.NovaVolumeAttachment;

public class InMemoryOpenStackApiFactory implements OpenStackApiFactory {
    private final InMemoryCloud cloud;
    private final String projectId;
    private final String novaMicroversion;

    /** projectId: the project new volumes are created in and volume calls are scoped to. */
    public InMemoryOpenStackApiFactory(InMemoryCloud cloud, String projectId, String novaMicroversion) {
        this.cloud = cloud;
        this.projectId = projectId;
        this.novaMicroversion = novaMicroversion;
    }

    public String projectId() {
        return projectId;
    }

    /** The microversion this client asks Nova for; null when it sends none. */
    public String novaMicroversion() {
        return novaMicroversion;
    }

    @Override
    public OpenStackVolumeApi createVolumeApi() {
        // Lists the volumes attached to the server; the disk guid is the volume id.
        return (vmUuid, vmGuid) -> {
            List<OpenstackVirtualMachineDisk> disks = new ArrayList<>();
            for (String volumeId : cloud.server(vmUuid).volumeIds) {
                InMemoryCloud.CloudVolume volume = cloud.volume(volumeId);
                disks.add(new OpenstackVirtualMachineDisk(volume.id, volume.id, volume.name,
                        InMemoryCloud.size(volume.file), true, false));
            }
            return disks;
        };
    }

    @Override
    public OpenStackSnapshotManager createSnapshotManager() {
        return new OpenStackSnapshotManager() {
            @Override
            public VolumeSnapshot findOrThrowException(String volumeUuid, String snapshotUuid) {
                return find(volumeUuid, snapshotUuid, false);
            }

            @Override
            public VolumeSnapshot findByGroupOrThrowException(String volumeUuid, String groupSnapshotUuid) {
                return find(volumeUuid, groupSnapshotUuid, true);
            }
        };
    }

    private VolumeSnapshot find(String volumeUuid, String key, boolean group) {
        return cloud.snapshots().stream()
                .filter(s -> s.volumeId().equals(volumeUuid))
                .filter(s -> key.equals(group ? s.groupSnapshotId() : s.tag()))
                .findFirst()
                .map(cloud::toModel)
                .orElseThrow(() -> new NoSuchElementException("No snapshot " + key + " of volume " + volumeUuid));
    }

    @Override
    public OpenStackVolumeManager createVolumeManager() {
        return new OpenStackVolumeManager() {
            @Override
            public VolumeFromSnapshotManager createVolumeFromSnapshotManager() {
                List<String> created = new ArrayList<>();
                return new VolumeFromSnapshotManager() {
                    @Override
                    public Volume create(VolumeSnapshot snapshot) {
                        InMemoryCloud.CloudVolume volume = cloud.volumeFromSnapshot(snapshot.getId(), projectId);
                        created.add(volume.id);
                        return cloud.toModel(volume);
                    }

                    @Override
                    public void close() {
                        created.stream().filter(cloud::volumeExists).forEach(cloud::deleteVolume);
                    }
                };
            }

            @Override
            public void detachAndRemove(String volumeUuid) {
                cloud.deleteVolume(volumeUuid);
            }

            @Override
            public Volume get(String volumeUuid) {
                if (!cloud.volumeExists(volumeUuid) || !cloud.volume(volumeUuid).projectId.equals(projectId)) {
                    return null;
                }
                return cloud.toModel(cloud.volume(volumeUuid));
            }

            @Override
            public VolumeTransfer createTransfer(String volumeUuid) {
                return cloud.toModel(cloud.createTransfer(volumeUuid, projectId));
            }

            @Override
            public void acceptTransfer(String transferId, String authKey) {
                cloud.acceptTransfer(transferId, authKey, projectId);
            }

            @Override
            public Volume create(String name, long sizeInBytes) {
                return cloud.toModel(cloud.addEmptyVolume(name, projectId, sizeInBytes));
            }
        };
    }

    @Override
    public OpenStackServerApi createServerApi() {
        return new OpenStackServerApi() {
            @Override
            public List<ServerResponse> listAll() {
                return cloud.servers().stream().map(s -> cloud.serverResponse(s.id)).toList();
            }

            @Override
            public VolumeAttachment attachVolume(String serverId, String volumeId, String devicePath) {
                String device = cloud.attach(serverId, volumeId);
                return InMemoryCloud.model(Map.of("id", volumeId, "volumeId", volumeId,
                        "serverId", serverId, "device", device), NovaVolumeAttachment.class);
            }

            @Override
            public void detachVolume(String serverId, String volumeId) {
                cloud.detach(serverId, volumeId);
            }

            @Override
            public String hypervisorHostname(String serverId) {
                synchronized (cloud) {
                    return cloud.server(serverId).host;
                }
            }
        };
    }
}
