/*
 * Connector operation that lists security groups; FullSecurityGroupDataFetcher returns its result
 * unchanged as inventory data.
 */
package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.modularized.operations;

import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model.securitygroup.SecurityGroupRecord;

import java.util.List;

public interface SecurityGroupOperations {
    List<SecurityGroupRecord> list();
}
