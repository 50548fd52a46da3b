/*
 * Security group fetcher that asks the connector for its security group operations on every
 * getData call and returns their list.
 */
package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.inventorysync.byscope.infrastructure.fetcher.securitygroup;

import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.modularized.OpenstackConnectorProvider;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model.securitygroup.SecurityGroupRecord;

import java.util.List;

/**
 * Every security group the connector lists.
 */
public class FullSecurityGroupDataFetcher implements SecurityGroupFetcher {
    private final OpenstackConnectorProvider connector;

    /**
     * Factory with the same shape as EmptySecurityGroupDataFetcher.of, except that it needs a
     * connector; each call makes a new instance.
     */
    public static SecurityGroupFetcher of(OpenstackConnectorProvider connector) {
        return new FullSecurityGroupDataFetcher(connector);
    }

    public FullSecurityGroupDataFetcher(OpenstackConnectorProvider connector) {
        this.connector = connector;
    }

    @Override
    public List<SecurityGroupRecord> getData() {
        // Nothing is cached or filtered here: every call lists again and returns the connector's
        // list as it is.
        return connector.securityGroup().list();
    }
}
