/*
 * Attaches an OpenStack volume to the proxy VM this node runs in and returns a handle that
 * detaches and removes the volume when closed. attach first finds the proxy VM UUID in the node's
 * own record; when a toggle allows, it rediscovers the UUID by matching local MAC addresses
 * against the OpenStack server list. Next it may transfer the volume into the proxy VM's project,
 * then attaches it through the provider or through disk operations. Under the new-volume-attacher
 * toggle, a slot from a global limiter is leased first and held by the returned AttachedVolume
 * until close. If attach fails, the lease is released at once; toggles are read on every call.
 */
package eu.jaldato.vprotect.engine.virtualprovider.openstack.export.volume;

import eu.jaldato.vprotect.engine.api.domain.protectedentities.VirtualMachine;
import eu.jaldato.vprotect.engine.shared.registry.io.ThreadOps;
import eu.jaldato.vprotect.engine.util.ProtectedEntityUtil;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.factory.OpenStackSdkClientFactoryUseCase;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.modularized.OpenstackClientFactory;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.OpenstackCommandExecutor;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.OpenstackDiskOperations;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.OpenstackNodeConfiguration;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.OpenstackProxyVmOperations;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.OpenstackNodeRepository;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.OpenstackVirtualMachineRepository;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.model.OpenstackVirtualMachine;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model.OpenstackAttachedDisk;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model.address.AddressResponse;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model.exception.OpenStackDiskAttachmentException;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model.exception.OpenStackException;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model.server.ServerResponse;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model.timeout.TimeoutPolicy;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.volume.lifecycle.OpenStackVolumeManager;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.volume.transfer.VolumeTransferrer;
import eu.jaldato.vprotect.featuretoggle.client.usecase.ToggleClient;

import featuretoggle.FeatureToggleDefinitions;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import lombok.extern.log4j.Log4j2;

@Log4j2
class OpenstackVolumeAttacher {
    private final ToggleClient toggleClient;
    private final OpenstackClientFactory clientRegistry;
    private final TimeoutPolicy timeoutPolicy;
    private final OpenstackProxyVmOperations provider;
    private final OpenstackDiskOperations diskOperations;
    private final OpenStackVolumeManager volumeManager;
    private final OpenstackNodeRepository nodeRepository;
    private final OpenstackVirtualMachineRepository virtualMachineRepository;
    private final ThreadOps threadOps;
    /**
     * When true, attach never transfers the volume between projects, even with the auth-domain
     * autoscan toggle on.
     */
    private final boolean autoScanAuthDomains;
    private final OpenstackProxyVmDiskSlotLimiter diskSlotLimiter;
    private final OpenstackCommandExecutor commandExecutor;

    OpenstackVolumeAttacher(ToggleClient toggleClient,
                            OpenstackClientFactory clientRegistry,
                            TimeoutPolicy timeoutPolicy,
                            OpenstackProxyVmOperations provider,
                            OpenstackDiskOperations diskOperations,
                            OpenStackVolumeManager volumeManager,
                            OpenstackNodeRepository nodeRepository,
                            OpenstackVirtualMachineRepository virtualMachineRepository,
                            ThreadOps threadOps,
                            boolean autoScanAuthDomains,
                            OpenstackNodeConfiguration nodeConfiguration,
                            OpenstackCommandExecutor commandExecutor) {
        this.toggleClient = toggleClient;
        this.clientRegistry = clientRegistry;
        this.timeoutPolicy = timeoutPolicy;
        this.provider = provider;
        this.diskOperations = diskOperations;
        this.volumeManager = volumeManager;
        this.nodeRepository = nodeRepository;
        this.virtualMachineRepository = virtualMachineRepository;
        this.threadOps = threadOps;
        this.autoScanAuthDomains = autoScanAuthDomains;
        // The limiter comes from OpenstackProxyVmDiskSlotLimiter.global(nodeConfiguration) rather
        // than being created for this attacher alone.
        this.diskSlotLimiter = OpenstackProxyVmDiskSlotLimiter.global(nodeConfiguration);
        this.commandExecutor = commandExecutor;
    }

    @SneakyThrows
    AttachedVolume attach(String hypervisorManagerGuid,
                          String volumeUuid,
                          VirtualMachine sourceVm) {
        // The lease is taken before the try block and is null when the toggle is off. If acquire
        // itself throws, there is nothing to release.
        OpenstackProxyVmDiskSlotLimiter.SlotLease slotLease = acquireSlotIfNeeded();
        try {
            String proxyVmUuid = getProxyVmUuid();

            // The transfer runs only when the autoscan toggle is on and autoScanAuthDomains is
            // false. Otherwise the volume is attached from wherever it currently is.
            if (toggleClient.isEnabled(FeatureToggleDefinitions.OPENSTACK_AUTH_DOMAIN_AUTOSCAN) && !autoScanAuthDomains) {
                transferVolumesToTargetProject(hypervisorManagerGuid, volumeUuid, sourceVm, proxyVmUuid);
            }

            OpenstackAttachedDisk attachedDisk = attachDisk(volumeUuid, proxyVmUuid);
            log.info("Attached volume {} to proxy vm at path {}", volumeUuid, attachedDisk.partition());
            // Ownership of the lease passes to the returned record. The caller must close it to
            // detach and remove the volume and to free the slot.
            return new AttachedVolume(attachedDisk.partition(), attachedDisk.uuid(), volumeManager, slotLease);
        } catch (Exception exception) {
            if (slotLease != null) {
                slotLease.close();
            }
            throw exception;
        }
    }

    private String getProxyVmUuid() {
        Optional<String> proxyVmUuid = findProxyVmUUID();
        // Discovery is tried only when the stored UUID is missing or "NULL" and the update toggle
        // is on. With the toggle off, a missing UUID goes straight to the exception.
        if (proxyVmUuid.isEmpty() && toggleClient.isEnabled(FeatureToggleDefinitions.OPENSTACK_UPDATE_MISSING_PROXYID_IN_EXPORT)) {
            proxyVmUuid = updateAndGetProxyVmUuid();
        }

        if (proxyVmUuid.isEmpty()) {
            throw new OpenStackDiskAttachmentException("Proxy VM uuid is not set. Please run inventory sync on this particular Node");
        }

        return proxyVmUuid.get();
    }

    private OpenstackAttachedDisk attachDisk(String volumeUuid, String proxyVmUuid) throws TimeoutException, InterruptedException, IOException {
        // The same toggle controls acquireSlotIfNeeded, so the provider path runs with a slot
        // lease and the disk-operations path runs without one. The volume UUID is passed for both
        // of the last two arguments.
        if (toggleClient.isEnabled(FeatureToggleDefinitions.OPENSTACK_NEW_VOLUME_ATTACHER)) {
            return provider.attachDisk(proxyVmUuid, volumeUuid, volumeUuid);
        } else {
            return diskOperations.attachDisk(provider, proxyVmUuid, volumeUuid, volumeUuid);
        }
    }

    private void transferVolumesToTargetProject(String hypervisorManagerGuid, String volumeUuid, VirtualMachine sourceVm, String proxyVmUuid) {
        // A transfer happens only when the proxy VM's project GUID differs from the source VM's.
        // The single volume then moves from the source VM's client scope to the proxy VM's.
        OpenstackVirtualMachine proxyVMData = virtualMachineRepository.getByUuidAndHvmGuid(proxyVmUuid, hypervisorManagerGuid);
        if (!proxyVMData.getProject().getGuid().equals(sourceVm.getProject().getGuid())) {
            VolumeTransferrer volumeTransferrer = new VolumeTransferrer(clientRegistry, timeoutPolicy, threadOps);
            volumeTransferrer.transfer(OpenStackSdkClientFactoryUseCase.ClientScope.scopeFrom(sourceVm),
                    OpenStackSdkClientFactoryUseCase.ClientScope.scopeFrom(proxyVMData), List.of(volumeUuid));
        }
    }

    private Optional<String> updateAndGetProxyVmUuid() {
        log.debug("Proxy VM UUID is missing, trying to set it up...");
        updateProxyVmUuid();
        // Re-reads the node record after the update and treats the literal "NULL" like null. If
        // discovery found no match, the result is still empty and getProxyVmUuid throws.
        Optional<String> proxyVmUuid = Optional.ofNullable(nodeRepository.getSelfInfo().getProxyVmUuid())
                .filter(uuid -> !uuid.equals("NULL"));
        log.debug("Proxy VM UUID was found and configured: {}", proxyVmUuid);
        return proxyVmUuid;
    }

    private Optional<String> findProxyVmUUID() {
        // The stored value "NULL" is treated the same as no value, so either one yields an empty
        // Optional.
        return Optional.ofNullable(nodeRepository.getSelfInfo().getProxyVmUuid()).stream()
                .filter(uuid -> !uuid.equals("NULL"))
                .findFirst();
    }

    /**
     * Returns null when the toggle is off, which is why attach and AttachedVolume.close check the
     * lease for null.
     */
    private OpenstackProxyVmDiskSlotLimiter.SlotLease acquireSlotIfNeeded() throws IOException, InterruptedException {
        OpenstackProxyVmDiskSlotLimiter.SlotLease slotLease = null;
        if (toggleClient.isEnabled(FeatureToggleDefinitions.OPENSTACK_NEW_VOLUME_ATTACHER)) {
            slotLease = diskSlotLimiter.acquire(commandExecutor);
        }
        return slotLease;
    }

    private void updateProxyVmUuid() {
        try {
            // Maps each local MAC to the external id of the server that reports it, comparing
            // case-insensitively. For example, local MACs {a, b} both found on server S1 give
            // {S1}, and S1 is stored. If a is on S1 and b on S2, the result is {S1, S2} and an
            // error is thrown. With no match, nothing is stored.
            List<ServerResponse> servers = clientRegistry.apiFactory().createServerApi().listAll();
            Set<String> localMacAddresses = ProtectedEntityUtil.getLocalMacAddresses();
            Map<String, String> macAddressToVmMap = new HashMap<>();
            for (ServerResponse server : servers) {
                // Servers without addresses are skipped instead of failing the whole scan.
                if (server.getAddresses() == null) {
                    continue;
                }
                server.getAddresses().getAll().values()
                        .stream()
                        .flatMap(Collection::stream)
                        .map(AddressResponse::getMacAddress)
                        .filter(Objects::nonNull)
                        .forEach(mac -> localMacAddresses.stream()
                                .filter(localMac -> localMac.equalsIgnoreCase(mac))
                                .forEach(localMac -> macAddressToVmMap.put(localMac, server.getExternalId()))
                        );
            }
            // Keys are the local MAC spellings. If several servers report the same MAC, the server
            // listed last overwrites the earlier one in the map.
            Set<String> possibleVms = localMacAddresses.stream().map(macAddressToVmMap::get).filter(Objects::nonNull).collect(Collectors.toSet());
            if (possibleVms.size() > 1) {
                throw new OpenStackException(String.format("Could not locate VM with Proxy VM (Node) - possible VMs: %s", possibleVms));
            }
            possibleVms.stream().findFirst().ifPresent(nodeRepository::updateProxyVmUuid);
        } catch (Exception e) {
            throw new OpenStackException("Cannot update missing proxy VM UUID", e);
        }
    }

    /**
     * The handle returned by attach. Closing it detaches and removes the volume through the shared
     * volume manager, and the finally block releases the slot lease even if detachAndRemove
     * throws.
     */
    record AttachedVolume(
            String devicePath,
            String volumeUuid,
            OpenStackVolumeManager volumeManager,
            OpenstackProxyVmDiskSlotLimiter.SlotLease slotLease
    ) implements AutoCloseable {

        @Override
        public void close() {
            try {
                volumeManager.detachAndRemove(volumeUuid);
            } finally {
                if (slotLease != null) {
                    slotLease.close();
                }
            }
        }
    }
}
