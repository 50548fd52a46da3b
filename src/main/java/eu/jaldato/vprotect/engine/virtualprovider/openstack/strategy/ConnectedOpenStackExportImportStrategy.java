package eu.jaldato.vprotect.engine.virtualprovider.openstack.strategy;

import eu.jaldato.vprotect.engine.api.domain.Task;
import eu.jaldato.vprotect.engine.api.domain.protectedentities.ProtectedEntity;
import eu.jaldato.vprotect.engine.api.domain.protectedentities.VirtualMachine;
import eu.jaldato.vprotect.engine.api.dto.NameAndGuid;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.factory.OpenStackApiFactory;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.modularized.OpenstackClientFactory;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.modularized.OpenstackConnectorProvider;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.modularized.OpenstackInfra;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.model.OpenstackAuthenticationDomain;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.model.OpenstackVirtualMachineDisk;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.inventorysync.newinventory.virtualmachine.OpenstackVirtualMachineInventoryRecord;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * What both connected strategies do alike: VMs, disks and start through the connector and the
 * current client, and nothing left over after an export. The cloud APIs are taken from the client
 * registry on each call, so a rescoped client is used.
 */
public abstract class ConnectedOpenStackExportImportStrategy extends OpenStackExportImportStrategy {
    protected final OpenstackDiskSynchronizer diskSynchronizer;
    protected final Task task;
    protected final OpenstackConnectorProvider connector;
    protected final OpenstackClientFactory clientRegistry;
    protected final OpenstackInfra infra;

    protected ConnectedOpenStackExportImportStrategy(OpenstackDiskSynchronizer diskSynchronizer, Task task,
                                                     OpenstackConnectorProvider connector,
                                                     OpenstackClientFactory clientRegistry, OpenstackInfra infra) {
        this.diskSynchronizer = diskSynchronizer;
        this.task = task;
        this.connector = connector;
        this.clientRegistry = clientRegistry;
        this.infra = infra;
    }

    @Override
    public Map<String, Map<String, OpenstackVirtualMachineDisk>> listVmDisks(Map<String, NameAndGuid> vmNameAndGuids, OpenstackAuthenticationDomain authDomain) {
        var volumeApi = apiFactory().createVolumeApi();
        Map<String, Map<String, OpenstackVirtualMachineDisk>> disksByVm = new LinkedHashMap<>();
        vmNameAndGuids.forEach((vmUuid, vm) -> disksByVm.put(vmUuid, volumeApi.fetchVmDisks(vmUuid, vm.getGuid()).stream()
                .collect(Collectors.toMap(OpenstackVirtualMachineDisk::getUuid, Function.identity(), (first, second) -> first, LinkedHashMap::new))));
        return disksByVm;
    }

    @Override
    public boolean startProtectedEntity(ProtectedEntity protectedEntity) {
        return connector.server().start(protectedEntity.getUuid()).success();
    }

    @Override
    public List<OpenstackVirtualMachineInventoryRecord> listVMs(OpenstackAuthenticationDomain domain) {
        return connector.server().listAll().stream()
                .map(vm -> new OpenstackVirtualMachineInventoryRecord(vm.getExternalId(), vm.getName(), vm.getProjectExternalId()))
                .toList();
    }

    @Override
    public void syncDisks(VirtualMachine vm) {
        diskSynchronizer.sync(vm, apiFactory().createVolumeApi().fetchVmDisks(vm.getUuid(), vm.getGuid()));
    }

    /**
     * The incremental export takes its new snapshot itself (disk attachment) or none at all (SSH).
     */
    @Override
    public boolean isIncSnapRequired(ProtectedEntity protectedEntity) {
        return false;
    }

    /**
     * An export leaves nothing behind: volumes made from snapshots are removed when their manager
     * closes, attachments when the exporter closes them, a failed increment's snapshot by the
     * incremental export itself, and an SSH export attaches or creates nothing.
     */
    @Override
    public void removeLeftover(VirtualMachine vm) {
    }

    protected OpenStackApiFactory apiFactory() {
        return clientRegistry.apiFactory();
    }
}
