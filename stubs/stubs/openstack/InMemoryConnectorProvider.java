// Stands for the modular connector to the cloud: Nova server calls, the Nova microversion header
// and Cinder volume lookup, all over the in-memory cloud.
package stubs.openstack;

import eu.jaldato.vprotect.engine.api.enums.HypervisorManagerType;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.modularized.OpenstackConnectorProvider;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.modularized.http.infrastructure.model.VirtualMachineDetailsResponse;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.modularized.operations.SecurityGroupOperations;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.modularized.operations.ServerOperations;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model.OsVirtualMachine;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model.securitygroup.ServerSecurityGroupResponse;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model.server.ServerResponse;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model.type.StatusType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.openstack4j.model.common.ActionResponse;
import org.openstack4j.model.compute.ServerCreate;
import org.openstack4j.model.compute.VolumeAttachment;
import org.openstack4j.model.storage.block.Volume;
import org.openstack4j.openstack.compute.domain.NovaVolumeAttachment;

public class InMemoryConnectorProvider implements OpenstackConnectorProvider {
    private final InMemoryCloud cloud;
    private SecurityGroupOperations securityGroupOperations;

    public InMemoryConnectorProvider(InMemoryCloud cloud) {
        this.cloud = cloud;
    }

    /** Security groups are plugged in by whoever stands for them. */
    public void setSecurityGroupOperations(SecurityGroupOperations securityGroupOperations) {
        this.securityGroupOperations = securityGroupOperations;
    }

    @Override
    public ServerOperations server() {
        return new CloudServerOperations();
    }

    @Override
    public SecurityGroupOperations securityGroup() {
        if (securityGroupOperations == null) {
            throw new UnsupportedOperationException("No security groups plugged in");
        }
        return securityGroupOperations;
    }

    @Override
    public Optional<String> fetchNovaMicroversionHeader() {
        return cloud.novaMicroversion();
    }

    @Override
    public Volume getVolume(String volumeId) {
        return cloud.toModel(cloud.volume(volumeId));
    }

    private class CloudServerOperations implements ServerOperations {
        @Override
        public OsVirtualMachine get(String externalId) {
            InMemoryCloud.Server server = cloud.server(externalId);
            return OsVirtualMachine.builder().externalId(server.id).name(server.name).projectExternalId(server.projectId)
                    .networkNames(new ArrayList<>(server.addresses.keySet())).keyPairName(server.keyPairName)
                    .serverSecurityGroupsResponse(server.securityGroupNames.stream().map(ServerSecurityGroupResponse::new).toList())
                    .build();
        }

        @Override
        public boolean exists(String externalId) {
            return cloud.serverExists(externalId);
        }

        @Override
        public OsVirtualMachine getDetailed(String externalId, HypervisorManagerType hypervisorManagerType) {
            // An unknown server gives null (the inventory preparation skips it).
            return cloud.serverExists(externalId) ? get(externalId) : null;
        }

        @Override
        public ServerResponse getResponse(String externalId) {
            return cloud.serverResponse(externalId);
        }

        @Override
        public ServerResponse getResponseWithNewNovaVersion(String externalId) {
            return cloud.serverResponse(externalId);
        }

        @Override
        public List<ServerResponse> listResponses(Map<String, String> params) {
            // Every server in the cloud is returned and params are ignored, whereas Nova filters a
            // server list by its query parameters and by default lists only the caller's project.
            return cloud.servers().stream().map(s -> cloud.serverResponse(s.id)).toList();
        }

        @Override
        public List<OsVirtualMachine> listAll() {
            return cloud.servers().stream().map(s -> get(s.id)).toList();
        }

        @Override
        public List<OsVirtualMachine> list(HypervisorManagerType hypervisorManagerType) {
            return listAll();
        }

        @Override
        public List<OsVirtualMachine> listByHttpClient(Map<String, String> params) {
            return listAll();
        }

        @Override
        public List<OsVirtualMachine> listBySdk(Map<String, String> params) {
            return listAll();
        }

        @Override
        public List<String> tags(String externalId) {
            return List.copyOf(cloud.server(externalId).tags);
        }

        @Override
        public List<String> getVolumeIds(String serverId) {
            return List.copyOf(cloud.server(serverId).volumeIds);
        }

        @Override
        public ActionResponse detachVolume(String serverId, String volumeId) {
            cloud.detach(serverId, volumeId);
            return org.openstack4j.model.common.ActionResponse.actionSuccess();
        }

        @Override
        public VolumeAttachment attachVolume(String serverId, String volumeId, String devicePath) {
            // The devicePath argument is ignored, and the device returned is the volume's file
            // path on the host, whereas Nova reports a device name as the guest sees it.
            String device = cloud.attach(serverId, volumeId);
            return InMemoryCloud.model(Map.of("id", volumeId, "volumeId", volumeId, "serverId", serverId, "device", device),
                    NovaVolumeAttachment.class);
        }

        @Override
        public eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model.action.ActionResponse remove(String externalId) {
            throw new UnsupportedOperationException();
        }

        /** Boots from the request's block device mappings (volumes), as its JSON body carries them. */
        @Override
        public ServerResponse bootAndWaitActive(ServerCreate server, int timeoutInMinutes) {
            var body = new com.fasterxml.jackson.databind.ObjectMapper().valueToTree(server);
            List<String> volumeIds = new ArrayList<>();
            // Every block_device_mapping_v2 uuid is taken as a volume id whatever its source_type,
            // and the timeout is ignored because the server is ACTIVE at once; Nova boots
            // asynchronously and can also build a server's disks from images or snapshots.
            body.path("block_device_mapping_v2").forEach(mapping -> volumeIds.add(mapping.path("uuid").asText()));
            return cloud.serverResponse(cloud.bootFromVolumes(server.getName(), volumeIds).id);
        }

        @Override
        public eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model.action.ActionResponse start(String id) {
            return setStatus(id, StatusType.ACTIVE);
        }

        @Override
        public eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model.action.ActionResponse stop(String id) {
            return setStatus(id, StatusType.SHUTOFF);
        }

        /**
         * The status changes at once, and setting a server to the state it is already in is
         * accepted, whereas Nova starts and stops servers asynchronously and rejects stopping a
         * server that is already shut off.
         */
        private eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model.action.ActionResponse setStatus(String id, StatusType status) {
            synchronized (cloud) {
                cloud.server(id).status = status;
            }
            return new eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model.action.ActionResponse(true, null);
        }

        @Override
        public ServerResponse waitForStatus(String id, StatusType status, int timeoutInMinutes, TimeUnit timeUnit) {
            ServerResponse response = cloud.serverResponse(id);
            if (response.getStatus() != status) {
                throw new IllegalStateException("Server " + id + " is " + response.getStatus() + ", not " + status);
            }
            return response;
        }

        @Override
        public ServerResponse stopAndWaitShutoff(String id, int timeoutInMinutes) {
            stop(id);
            return cloud.serverResponse(id);
        }

        @Override
        public VirtualMachineDetailsResponse httpGet(String externalId) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void lock(String externalId) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void lock(String externalId, String reason) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void updateTags(String externalId, List<String> newTags) {
            synchronized (cloud) {
                cloud.server(externalId).tags.clear();
                cloud.server(externalId).tags.addAll(newTags);
            }
        }

        @Override
        public void updateMetadata(String externalId, Map<String, String> metadata) {
            synchronized (cloud) {
                cloud.server(externalId).metadata.putAll(metadata);
            }
        }

        @Override
        public void updateDescription(String externalId, String description) {
            throw new UnsupportedOperationException();
        }

        @Override
        public List<String> getTags(String id) {
            return tags(id);
        }
    }
}
