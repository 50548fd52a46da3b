/*
 * Declares the server-level operations of the OpenStack connector: looking up, listing, tagging
 * and describing virtual machines, attaching and detaching volumes, and booting, starting,
 * stopping, locking and removing servers. Lookups return the project's own OsVirtualMachine and
 * ServerResponse models or raw HTTP detail responses, while the volume calls use openstack4j types
 * directly.
 */
package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.modularized.operations;

import eu.jaldato.vprotect.engine.api.enums.HypervisorManagerType;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.modularized.http.infrastructure.model.VirtualMachineDetailsResponse;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model.OsVirtualMachine;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model.server.ServerResponse;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model.type.StatusType;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.openstack4j.model.common.ActionResponse;
import org.openstack4j.model.compute.ServerCreate;
import org.openstack4j.model.compute.VolumeAttachment;

public interface ServerOperations {
    OsVirtualMachine get(String externalId);

    boolean exists(String externalId);

    /**
     * VmOpenstackPreparator treats a null result as a failed fetch: it logs the id and skips that
     * VM.
     */
    OsVirtualMachine getDetailed(String externalId, HypervisorManagerType hypervisorManagerType);

    ServerResponse getResponse(String externalId);

    ServerResponse getResponseWithNewNovaVersion(String externalId);

    List<ServerResponse> listResponses(Map<String, String> params);

    List<OsVirtualMachine> listAll();

    /**
     * VmOpenstackPreparator calls this to load every VM at once when it has no external ids to
     * fetch one by one.
     */
    List<OsVirtualMachine> list(HypervisorManagerType hypervisorManagerType);

    List<OsVirtualMachine> listByHttpClient(Map<String, String> params);

    List<OsVirtualMachine> listBySdk(Map<String, String> params);

    List<String> tags(String externalId);

    List<String> getVolumeIds(String serverId);

    /**
     * Returns the openstack4j ActionResponse, whereas remove, start and stop return the project's
     * own ActionResponse model of the same simple name, which is why those are written fully
     * qualified.
     */
    ActionResponse detachVolume(String serverId, String volumeId);

    VolumeAttachment attachVolume(String serverId, String volumeId, String devicePath);

    eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model.action.ActionResponse remove(String externalId);

    ServerResponse bootAndWaitActive(ServerCreate server, int timeoutInMinutes);

    eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model.action.ActionResponse start(String id);

    eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model.action.ActionResponse stop(String id);

    /**
     * Takes an explicit TimeUnit alongside the timeout value, while bootAndWaitActive and
     * stopAndWaitShutoff take only a timeout.
     */
    ServerResponse waitForStatus(String id, StatusType status, int timeoutInMinutes, TimeUnit timeUnit);

    ServerResponse stopAndWaitShutoff(String id, int timeoutInMinutes);

    VirtualMachineDetailsResponse httpGet(String externalId);

    void lock(String externalId);

    void lock(String externalId, String reason);

    void updateTags(String externalId, List<String> newTags);

    void updateMetadata(String externalId, Map<String, String> metadata);

    void updateDescription(String externalId, String description);

    List<String> getTags(String id);
}
