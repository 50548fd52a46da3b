/*
 * Tests the prepare step that loads OpenStack servers from an InMemoryCloud through a connector
 * provider and collects their project ids, key pair names and network names. With a null id list
 * every server is taken. With an explicit list only the ids the cloud knows are kept, and unknown
 * ones are skipped without error.
 */
package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.inventorysync.byscope.infrastructure.fetcher.prepare;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.jaldato.vprotect.engine.api.enums.HypervisorManagerType;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model.OsVirtualMachine;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.openstack.InMemoryCloud;
import stubs.openstack.InMemoryConnectorProvider;

class VmOpenstackPreparatorTest {
    @TempDir
    Path root;

    @Test
    void takesEveryVmWithoutIdsAndSkipsUnknownIds() {
        InMemoryCloud cloud = new InMemoryCloud(root);
        String p1 = cloud.addProject("p1").id();
        String p2 = cloud.addProject("p2").id();
        InMemoryCloud.Server vm1 = server(cloud, "vm1", p1, "k1");
        server(cloud, "vm2", p1, "k1");
        InMemoryCloud.Server vm3 = server(cloud, "vm3", p2, "k2");
        // Only vm1 gets an address, which is on network net-a.
        cloud.addAddress(vm1.id, "net-a", "10.0.0.5", "fa:16:3e:00:00:01");
        InMemoryConnectorProvider connector = new InMemoryConnectorProvider(cloud);

        PrepareStepOutput all = new VmOpenstackPreparator(null, connector, HypervisorManagerType.OPENSTACK).prepare();
        // Servers come back in the order they were added.
        assertEquals(List.of("vm1", "vm2", "vm3"), all.getVirtualMachines().stream().map(OsVirtualMachine::getName).toList());
        assertEquals(Set.of(p1, p2), all.getVmsProjectsExternalIds());
        assertEquals(Set.of("k1", "k2"), all.getVmsKeyPairNames());
        // When every server is taken, network names stay empty even though vm1 has an address on
        // net-a.
        assertEquals(Set.of(), all.getNetworkNames());

        PrepareStepOutput some = new VmOpenstackPreparator(List.of(vm1.id, "no-such-vm", vm3.id), connector,
                HypervisorManagerType.OPENSTACK).prepare();
        // The unknown id no-such-vm is dropped silently, and the listed order is kept.
        assertEquals(List.of("vm1", "vm3"), some.getVirtualMachines().stream().map(OsVirtualMachine::getName).toList());
        assertEquals(Set.of(p1, p2), some.getVmsProjectsExternalIds());
        assertEquals(Set.of("k1", "k2"), some.getVmsKeyPairNames());
        // With explicit ids, vm1's address network net-a is reported.
        assertEquals(Set.of("net-a"), some.getNetworkNames());
    }

    private static InMemoryCloud.Server server(InMemoryCloud cloud, String name, String projectId, String keyPair) {
        InMemoryCloud.Server server = cloud.addServer(name, projectId);
        server.keyPairName = keyPair;
        return server;
    }
}
