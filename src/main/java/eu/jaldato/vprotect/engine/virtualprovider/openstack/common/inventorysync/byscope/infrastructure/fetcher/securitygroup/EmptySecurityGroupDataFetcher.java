/*
 * Security group fetcher that never calls the connector and always returns an empty list.
 */
package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.inventorysync.byscope.infrastructure.fetcher.securitygroup;

import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model.securitygroup.SecurityGroupRecord;

import java.util.List;

/**
 * For scopes that collect no security groups.
 */
public class EmptySecurityGroupDataFetcher implements SecurityGroupFetcher {

    public static SecurityGroupFetcher of() {
        return new EmptySecurityGroupDataFetcher();
    }

    @Override
    public List<SecurityGroupRecord> getData() {
        // List.of() is immutable, so a caller that adds to the result gets an
        // UnsupportedOperationException.
        return List.of();
    }
}
