/*
 * Chooses the security-group fetcher for an inventory scope: per-VM groups for a virtual-machine
 * scope, nothing for export-scope and authentication-domain scopes, and all groups for project and
 * domain-project scopes.
 */
package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.inventorysync.byscope.infrastructure.fetcher.securitygroup;

import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.modularized.OpenstackConnectorProvider;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.inventorysync.byscope.model.InventoryScope;

import java.util.List;

public class SecurityGroupFetcherFactory {

    public static SecurityGroupFetcher create(InventoryScope scope,
                                              OpenstackConnectorProvider connectorProvider,
                                              List<String> externalIds,
                                              String projectExternalId) {
        SecurityGroupFetcher fetcher;
        switch (scope) {
            case VIRTUAL_MACHINE -> fetcher = VmsSecurityGroupDataFetcher.of(connectorProvider, externalIds, projectExternalId);
            case EXPORT_SCOPE, AUTHENTICATION_DOMAIN -> fetcher = EmptySecurityGroupDataFetcher.of();
            case PROJECT, DOMAIN_PROJECT -> fetcher = FullSecurityGroupDataFetcher.of(connectorProvider);
            // Any other scope value fails fast with IllegalArgumentException; a null scope throws
            // NullPointerException from the switch itself before reaching this branch.
            default -> throw new IllegalArgumentException("Unsupported security group fetching for scope: " + scope);
        }
        return fetcher;
    }

    private SecurityGroupFetcherFactory() {
    }
}
