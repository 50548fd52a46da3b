/*
 * Tests OpenstackVolumeAttacher against an in-memory cloud. The test covers two cases. When the
 * node has no proxy VM id, the attacher finds the proxy as the cloud server whose address carries
 * this host's MAC, stores that id and attaches through it. When an attach fails, the proxy's slot
 * must be freed so a later attach can proceed. `cloud` runs before each test and creates the
 * project and one 4096-byte volume. `attacher` then wires the attacher with a node record and a
 * slot count.
 */
package eu.jaldato.vprotect.engine.virtualprovider.openstack.export.volume;

import eu.jaldato.vprotect.engine.api.domain.Task;
import eu.jaldato.vprotect.engine.api.domain.protectedentities.VirtualMachine;
import eu.jaldato.vprotect.engine.util.ProtectedEntityUtil;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model.exception.OpenStackDiskAttachmentException;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model.timeout.DefaultVolumeRemoveTimeoutPolicy;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.strategy.diskattachment.OpenStackProxyVmProvider;

import featuretoggle.FeatureToggleDefinitions;

import java.nio.file.Path;
import java.time.Duration;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.openstack.InMemoryClientFactory;
import stubs.openstack.InMemoryCloud;
import stubs.openstack.InMemoryOpenstackInfra;
import stubs.openstack.OpenstackRepositories;
import stubs.openstack.ProxyVmNode;
import stubs.server.SleepingThreadOps;
import stubs.toggle.InMemoryToggleClient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class OpenstackVolumeAttacherTest {
    @TempDir
    Path tmp;
    private InMemoryCloud cloud;
    private String projectId;
    private InMemoryCloud.CloudVolume volume;
    private final VirtualMachine sourceVm = new VirtualMachine();

    @BeforeEach
    void cloud() {
        cloud = new InMemoryCloud(tmp);
        projectId = cloud.addProject("tenant").id();
        volume = cloud.addVolume("disk", projectId, new byte[4096], false);
    }

    /**
     * Builds an attacher for the given node record. slots sets how many volumes the proxy node may
     * hold at once. The new-attacher and update-missing-proxy-id toggles are both on.
     */
    private OpenstackVolumeAttacher attacher(OpenstackRepositories.Node node, int slots) {
        var infra = new InMemoryOpenstackInfra(cloud).setNodeRepository(node).setNodeConfiguration(new ProxyVmNode.Configuration(slots));
        var clients = new InMemoryClientFactory(cloud, projectId);
        var volumeManager = clients.apiFactory().createVolumeManager();
        var provider = new OpenStackProxyVmProvider(clients.apiFactory(), new Task(), infra.allocatedResourceRepository(),
                infra.virtualMachineRepository(), infra.scsiOperations(), volumeManager);
        var toggles = new InMemoryToggleClient(FeatureToggleDefinitions.OPENSTACK_NEW_VOLUME_ATTACHER,
                FeatureToggleDefinitions.OPENSTACK_UPDATE_MISSING_PROXYID_IN_EXPORT);
        return new OpenstackVolumeAttacher(toggles, clients, new DefaultVolumeRemoveTimeoutPolicy(), provider, null, volumeManager,
                node, infra.virtualMachineRepository(), new SleepingThreadOps(), false, infra.nodeConfiguration(), infra.commandExecutor());
    }

    /**
     * Adds a server with a single network address carrying the given MAC, and returns the server's
     * id.
     */
    private String serverWithMac(String mac) {
        String id = cloud.addServer("server", projectId).id;
        cloud.addAddress(id, "net", "10.0.0.5", mac);
        return id;
    }

    /**
     * Uses the first MAC of this host. When the host has none, the test is skipped through the
     * assumption rather than failed.
     */
    private static String localMac() throws Exception {
        var macs = ProtectedEntityUtil.getLocalMacAddresses();
        assumeTrue(!macs.isEmpty(), "this host has no MAC address");
        return macs.iterator().next();
    }

    @Test
    void findsTheProxyVmByThisHostsMacAddressWhenItIsMissing() throws Exception {
        serverWithMac("fa:16:3e:ff:ff:fe");
        // The proxy id is the literal "NULL". No server carries this host's MAC yet, so attach
        // throws and the stored value is left unchanged.
        var none = new OpenstackRepositories.Node("node", "NULL");
        assertThrows(OpenStackDiskAttachmentException.class, () -> attacher(none, 4).attach("hvm", volume.id, sourceVm));
        assertEquals("NULL", none.getSelfInfo().getProxyVmUuid());

        // The MAC is stored in upper case, so the match below must not depend on letter case.
        String proxy = serverWithMac(localMac().toUpperCase());
        // A null proxy id makes the attacher search by MAC and store the id of the server it
        // finds.
        var one = new OpenstackRepositories.Node("node", null);
        // The attached handle is closed by try-with-resources, and the check after the block
        // depends on that close.
        try (var attached = attacher(one, 4).attach("hvm", volume.id, sourceVm)) {
            assertEquals(proxy, one.getSelfInfo().getProxyVmUuid());
            // In the in-memory cloud the device path is the volume's backing file.
            assertEquals(volume.file.toString(), attached.devicePath());
            assertEquals(1, cloud.server(proxy).volumeIds.size());
        }
        assertEquals(false, cloud.volumeExists(volume.id), "closing detaches and removes the volume");
    }

    @Test
    void givesTheSlotBackWhenAttachingFails() {
        // The proxy id is known up front here, so no MAC search takes place.
        String proxy = cloud.addServer("proxy", projectId).id;
        // With a single slot, the first failed attach must release its slot or the second attach
        // cannot get one.
        var attacher = attacher(new OpenstackRepositories.Node("node", proxy), 1);

        // Attaching a volume that does not exist fails with NoSuchElementException.
        assertThrows(NoSuchElementException.class, () -> attacher.attach("hvm", "no-such-volume", sourceVm));

        // If the slot leaked, this attach would wait for it; the ten-second timeout turns such a
        // wait into a test failure.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            try (var attached = attacher.attach("hvm", volume.id, sourceVm)) {
                assertEquals(volume.id, attached.volumeUuid());
            }
        });
    }
}
