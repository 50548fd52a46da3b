/*
 * Builds the input for a scoped inventory sync: the OpenStack VMs to process plus the distinct
 * project ids, key-pair names and network names they reference. With no external ids it lists
 * every VM for the hypervisor manager type in one call. Otherwise it fetches each id in detail and
 * skips ids that return nothing. Both paths hand their results to PrepareStepOutput's builder.
 */
package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.inventorysync.byscope.infrastructure.fetcher.prepare;

import eu.jaldato.vprotect.engine.api.enums.HypervisorManagerType;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.modularized.OpenstackConnectorProvider;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model.OsVirtualMachine;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VmOpenstackPreparator implements OpenstackPreparator {
    private static final Logger log = LogManager.getLogger(VmOpenstackPreparator.class);
    private final List<String> externalIds;
    private final OpenstackConnectorProvider openstackConnector;
    private final HypervisorManagerType hypervisorManagerType;

    @Override
    public PrepareStepOutput prepare() {
        // CollectionUtils.isEmpty is true for both a null and an empty list, so either one selects
        // the list-all path.
        if (CollectionUtils.isEmpty(externalIds)) {
            List<OsVirtualMachine> vms = openstackConnector.server().list(hypervisorManagerType);
            Set<String> projects = vms.stream()
                    .map(OsVirtualMachine::getProjectExternalId)
                    .collect(Collectors.toSet());
            Set<String> keyPairs = vms.stream()
                    .map(OsVirtualMachine::getKeyPairName)
                    .collect(Collectors.toSet());
            // Network names stay empty on this path; only the per-id path below collects them from
            // each VM.
            return PrepareStepOutput.builder()
                    .virtualMachines(vms)
                    .vmsProjectsExternalIds(projects)
                    .vmsKeyPairNames(keyPairs)
                    .networkNames(Set.of())
                    .build();
        }
        ArrayList<OsVirtualMachine> vms = new ArrayList<>();
        HashSet<String> projects = new HashSet<>();
        HashSet<String> keyPairs = new HashSet<>();
        HashSet<String> networks = new HashSet<>();
        for (String externalId : externalIds) {
            OsVirtualMachine osVirtualMachine = openstackConnector.server().getDetailed(externalId, hypervisorManagerType);
            // A missing VM is logged and skipped rather than failing the step; for example, ids
            // [a, b] where b returns null yield one VM and only a's project, key pair and
            // networks.
            if (osVirtualMachine == null) {
                log.error("Failed to fetch VM with external id: {}", externalId);
                continue;
            }
            vms.add(osVirtualMachine);
            projects.add(osVirtualMachine.getProjectExternalId());
            keyPairs.add(osVirtualMachine.getKeyPairName());
            networks.addAll(osVirtualMachine.getNetworkNames());

        }

        // If every lookup failed, the output is still built, with empty collections.
        return PrepareStepOutput.builder()
                .virtualMachines(vms)
                .vmsProjectsExternalIds(projects)
                .vmsKeyPairNames(keyPairs)
                .networkNames(networks)
                .build();

    }

    public VmOpenstackPreparator(List<String> externalIds, OpenstackConnectorProvider openstackConnector, HypervisorManagerType hypervisorManagerType) {
        this.externalIds = externalIds;
        this.openstackConnector = openstackConnector;
        this.hypervisorManagerType = hypervisorManagerType;
    }
}
