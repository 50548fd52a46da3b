/*
 * Tests the adapter that forwards OpenStack disk attach and detach calls to a proxy VM. Along the
 * way it converts disks between the OpenStack model and the common VirtualMachineDisk through the
 * mapper and keeps DiskOperatorStandIn's record of attachments in step. The ProxyVm fake assigns
 * device names in attach order and records what it receives. The tests check the conversions, the
 * device names, that detach reaches both the proxy and the operator, and that null disks pass
 * through unchanged.
 */
package eu.jaldato.vprotect.engine.integration.openstack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import eu.jaldato.vprotect.engine.api.domain.VirtualMachineDisk;
import eu.jaldato.vprotect.engine.api.enums.VirtualMachineDiskType;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.OpenstackDiskOperations;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.OpenstackProxyVmOperations;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.model.OpenstackVirtualMachineDisk;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.model.OpenstackVirtualMachineDiskMapper;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model.OpenstackAttachedDisk;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import stubs.proxyvm.DiskOperatorStandIn;

class OpenstackDiskOperationsAdapterTest {

    /** The proxy VM: attaches as /dev/vdb, /dev/vdc... and records what reaches it. */
    static class ProxyVm implements OpenstackProxyVmOperations {
        /**
         * Holds the disks passed to attachEmptyDisk and detachDisk, in call order, nulls included.
         */
        final List<Object> received = new ArrayList<>();
        final List<OpenstackAttachedDisk> attached = new ArrayList<>();

        public OpenstackAttachedDisk attachEmptyDisk(String proxyVmUuid, OpenstackVirtualMachineDisk disk, String storageId) {
            received.add(disk);
            // A null disk is attached under the uuid "new-" plus the storage id.
            return attach(disk == null ? "new-" + storageId : disk.getUuid());
        }

        public OpenstackAttachedDisk attachDisk(String proxyVmUuid, String diskUuid, String snapshotUuid) {
            return attach(diskUuid);
        }

        public void detachDisk(String proxyVmUuid, OpenstackAttachedDisk disk) {
            received.add(disk);
            attached.remove(disk);
        }

        private OpenstackAttachedDisk attach(String uuid) {
            // The id is one past the number of attached disks and the letter advances from b: the
            // first attach gives 1 and /dev/vdb, the second 2 and /dev/vdc. Detaching shrinks the
            // list, so numbers can repeat later.
            OpenstackAttachedDisk disk = new OpenstackAttachedDisk(attached.size() + 1, uuid, "/dev/vd" + (char) ('b' + attached.size()));
            attached.add(disk);
            return disk;
        }
    }

    private final ProxyVm proxyVm = new ProxyVm();
    private final DiskOperatorStandIn operator = new DiskOperatorStandIn();
    private final OpenstackDiskOperations adapter = OpenstackDiskOperationsAdapter.of(operator);

    @Test
    void attachAndDetachReachTheProxyVmWithDisksConvertedBothWays() throws Exception {
        OpenstackVirtualMachineDisk disk = new OpenstackVirtualMachineDisk("g1", "vol-1", "root", 1024, true, false);
        OpenstackAttachedDisk empty = adapter.attachEmptyDisk(proxyVm, "proxy", disk, "st-1");
        // The disk reaching the proxy VM still has its guid, name, size and presence after
        // conversion to the common model and back.
        OpenstackVirtualMachineDisk seen = (OpenstackVirtualMachineDisk) proxyVm.received.get(0);
        assertEquals("g1 root 1024 true", seen.getGuid() + " " + seen.getName() + " " + seen.getSize() + " " + seen.isPresent());
        // The result is the proxy's attachment: id 1, the disk uuid vol-1 and /dev/vdb.
        assertEquals(new OpenstackAttachedDisk(1, "vol-1", "/dev/vdb"), empty);

        OpenstackAttachedDisk second = adapter.attachDisk(proxyVm, "proxy", "vol-2", "snap-2");
        assertEquals(new OpenstackAttachedDisk(2, "vol-2", "/dev/vdc"), second);
        // The disk operator sees the second attachment with partition /dev/vdc.
        assertEquals("/dev/vdc", operator.attachedTo("proxy").get(1).getPartition());

        adapter.detachDisk(proxyVm, "proxy", second);
        // Detach removes the attachment from both the proxy and the operator, leaving only the
        // first.
        assertEquals(List.of(empty), proxyVm.attached);
        assertEquals(1, operator.attachedTo("proxy").size());
    }

    @Test
    void nullDisksStayNullInBothDirections() throws Exception {
        // The mapper maps null to null in both directions.
        assertNull(OpenstackVirtualMachineDiskMapper.toCommon(null));
        assertNull(OpenstackVirtualMachineDiskMapper.fromCommon(null));
        VirtualMachineDisk common = OpenstackVirtualMachineDiskMapper.toCommon(
                new OpenstackVirtualMachineDisk("g", "u", "n", 5, false, true));
        // A converted OpenStack disk gets type OPENSTACK_CINDER, and converting it back keeps its
        // uuid.
        assertEquals(VirtualMachineDiskType.OPENSTACK_CINDER, common.getType());
        assertEquals("u", OpenstackVirtualMachineDiskMapper.fromCommon(common).getUuid());

        adapter.attachEmptyDisk(proxyVm, "proxy", null, "st-1");
        adapter.detachDisk(proxyVm, "proxy", null);
        // Both nulls reach the proxy VM unchanged, so received holds exactly two null entries.
        assertEquals(2, proxyVm.received.size());
        assertNull(proxyVm.received.get(0));
        assertNull(proxyVm.received.get(1));
    }
}
