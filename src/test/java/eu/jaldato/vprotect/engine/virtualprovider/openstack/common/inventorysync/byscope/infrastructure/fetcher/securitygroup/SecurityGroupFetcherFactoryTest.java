/*
 * Checks which security groups the fetcher factory returns for each inventory scope, using an
 * in-memory cloud with two projects and four groups. Virtual-machine scope returns only the groups
 * named on the given VMs in the given project. Project and domain-project scope return every
 * group. Export and authentication-domain scope return nothing, and hypervisor-manager scope is
 * rejected.
 */
package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.inventorysync.byscope.infrastructure.fetcher.securitygroup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.inventorysync.byscope.model.InventoryScope;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model.securitygroup.SecurityGroupRecord;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.openstack.InMemoryCloud;
import stubs.openstack.InMemoryConnectorProvider;

class SecurityGroupFetcherFactoryTest {
    @TempDir
    Path root;

    @Test
    void fetchesTheGroupsOfTheScope() {
        InMemoryCloud cloud = new InMemoryCloud(root);
        String p1 = cloud.addProject("p1").id();
        String p2 = cloud.addProject("p2").id();
        SecurityGroupRecord web = cloud.addSecurityGroup("web", p1);
        SecurityGroupRecord db = cloud.addSecurityGroup("db", p1);
        cloud.addSecurityGroup("ssh", p1);
        // This group shares the name "web" with one in p1 but lives in p2, so the VM-scope check
        // below proves the lookup stays inside project p1.
        cloud.addSecurityGroup("web", p2);
        InMemoryCloud.Server vm = cloud.addServer("vm1", p1);
        vm.securityGroupNames.addAll(List.of("web", "db"));
        // vm2 gets no group names, so its VM-scope result must be empty.
        String bare = cloud.addServer("vm2", p1).id;
        InMemoryConnectorProvider connector = new InMemoryConnectorProvider(cloud);

        // Without groups on the VM the listing is never reached (none is plugged in yet).
        assertEquals(List.of(), SecurityGroupFetcherFactory.create(InventoryScope.VIRTUAL_MACHINE, connector, List.of(bare), p1).getData());

        // From here on every fetcher lists groups through the cloud's own list. That is why
        // project scope can be compared with the full list.
        connector.setSecurityGroupOperations(cloud::securityGroups);
        // Only p1's web and db are expected: ssh exists in p1 but is not on vm1, and p2's web is
        // in another project.
        assertEquals(List.of(web, db),
                SecurityGroupFetcherFactory.create(InventoryScope.VIRTUAL_MACHINE, connector, List.of(vm.id), p1).getData());
        assertEquals(cloud.securityGroups(), SecurityGroupFetcherFactory.create(InventoryScope.PROJECT, connector, null, null).getData());
        // Four is the whole cloud: web, db and ssh in p1 plus web in p2.
        assertEquals(4, SecurityGroupFetcherFactory.create(InventoryScope.DOMAIN_PROJECT, connector, null, null).getData().size());
        assertTrue(SecurityGroupFetcherFactory.create(InventoryScope.EXPORT_SCOPE, connector, null, null).getData().isEmpty());
        assertTrue(SecurityGroupFetcherFactory.create(InventoryScope.AUTHENTICATION_DOMAIN, connector, null, null).getData().isEmpty());
        // Hypervisor-manager scope fails when the fetcher is created, before any data is read.
        assertThrows(IllegalArgumentException.class,
                () -> SecurityGroupFetcherFactory.create(InventoryScope.HYPERVISOR_MANAGER, connector, null, null));
    }
}
