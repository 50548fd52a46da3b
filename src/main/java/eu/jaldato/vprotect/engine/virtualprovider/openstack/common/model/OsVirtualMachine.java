/*
 * Mutable VM model that the inventory sync prepare step works on, holding ids, names, network
 * names and server security groups.
 */
package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model;

import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model.securitygroup.ServerSecurityGroupResponse;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OsVirtualMachine {
    private String externalId;
    private String name;
    private String projectExternalId;
    private String keyPairName;
    @Builder.Default
    private List<String> networkNames = new ArrayList<>();
    private List<ServerSecurityGroupResponse> serverSecurityGroupsResponse;
}
