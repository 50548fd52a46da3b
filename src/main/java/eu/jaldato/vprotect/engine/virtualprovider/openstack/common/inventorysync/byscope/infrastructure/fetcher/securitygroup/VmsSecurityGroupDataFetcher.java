/*
 * Returns the security groups of one VM within a single project. It reads the VM's group names,
 * lists all security groups, and keeps those whose project and name both match.
 */
package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.inventorysync.byscope.infrastructure.fetcher.securitygroup;

import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.modularized.OpenstackConnectorProvider;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model.OsVirtualMachine;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model.securitygroup.SecurityGroupRecord;

import java.util.List;

public class VmsSecurityGroupDataFetcher implements SecurityGroupFetcher {
    private final OpenstackConnectorProvider connector;
    private final List<String> externalIds;
    private final String projectExternalId;

    public static SecurityGroupFetcher of(OpenstackConnectorProvider connector, List<String> externalIds, String projectExternalId) {
        return new VmsSecurityGroupDataFetcher(connector, externalIds, projectExternalId);
    }

    @Override
    public List<SecurityGroupRecord> getData() {
        // Only the first external id is read, so the list must hold at least one element; any
        // later ids are ignored.
        OsVirtualMachine vm = connector.server().get(externalIds.get(0));
        // A VM with a null or empty group list returns at once, without making the full
        // security-group listing call.
        if (hasNotSG(vm)) {
            return List.of();
        }
        List<SecurityGroupRecord> securityGroups = connector.securityGroup().list();
        // Names are compared with equals, so case must match; for example, VM groups [default,
        // web] checked against records named default in project P and default in project Q, with
        // projectExternalId P, yield only P's default.
        return securityGroups.stream()
                .filter(sg -> sg.projectExternalId().equals(projectExternalId))
                .filter(sgGroup -> vm.getServerSecurityGroupsResponse().stream()
                        .anyMatch(serverSgResponse -> serverSgResponse.getName().equals(sgGroup.name())))
                .toList();
    }

    private static boolean hasNotSG(OsVirtualMachine vm) {
        return vm.getServerSecurityGroupsResponse() == null || vm.getServerSecurityGroupsResponse().isEmpty();
    }

    public VmsSecurityGroupDataFetcher(OpenstackConnectorProvider connector,
                                       List<String> externalIds,
                                       String projectExternalId) {
        this.connector = connector;
        this.externalIds = externalIds;
        this.projectExternalId = projectExternalId;
    }
}
