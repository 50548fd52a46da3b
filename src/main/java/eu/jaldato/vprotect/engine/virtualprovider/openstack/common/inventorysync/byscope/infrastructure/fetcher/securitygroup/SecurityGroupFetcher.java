/*
 * Source of security group records for an inventory sync; FullSecurityGroupDataFetcher and
 * EmptySecurityGroupDataFetcher implement it.
 */
package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.inventorysync.byscope.infrastructure.fetcher.securitygroup;

import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model.securitygroup.SecurityGroupRecord;

import java.util.List;

public interface SecurityGroupFetcher {
    List<SecurityGroupRecord> getData();
}
