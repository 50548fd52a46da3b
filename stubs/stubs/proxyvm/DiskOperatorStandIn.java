// Stands for the engine's disk operator on a proxy VM: forwards each call to the hypervisor's
// provider it is given and keeps the disks currently attached to each proxy VM.
package stubs.proxyvm;

import eu.jaldato.vprotect.engine.api.domain.VirtualMachineDisk;
import eu.jaldato.vprotect.engine.proxyvm.AttachedDisk;
import eu.jaldato.vprotect.engine.proxyvm.DiskOperator;
import eu.jaldato.vprotect.engine.proxyvm.IProxyVmProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

public class DiskOperatorStandIn implements DiskOperator {
    private final Map<String, List<AttachedDisk>> attached = new HashMap<>();

    public List<AttachedDisk> attachedTo(String proxyVmUuid) {
        return attached.getOrDefault(proxyVmUuid, List.of());
    }

    @Override
    public AttachedDisk attachEmptyDisk(IProxyVmProvider provider, String proxyVmUuid, VirtualMachineDisk vmDisk, String storageId) {
        return keep(proxyVmUuid, provider.attachEmptyDisk(proxyVmUuid, vmDisk, storageId));
    }

    @Override
    public AttachedDisk attachDisk(IProxyVmProvider provider, String proxyVmUuid, String diskUuid, String snapshotUuid)
            throws TimeoutException, InterruptedException, IOException {
        return keep(proxyVmUuid, provider.attachDisk(proxyVmUuid, diskUuid, snapshotUuid));
    }

    @Override
    public void detachDisk(IProxyVmProvider provider, String proxyVmUuid, AttachedDisk disk)
            throws TimeoutException, InterruptedException, IOException {
        provider.detachDisk(proxyVmUuid, disk);
        if (disk != null) {
            attached.getOrDefault(proxyVmUuid, new ArrayList<>()).removeIf(d -> d.getUuid().equals(disk.getUuid()));
        }
    }

    private AttachedDisk keep(String proxyVmUuid, AttachedDisk disk) {
        if (disk != null) {
            attached.computeIfAbsent(proxyVmUuid, k -> new ArrayList<>()).add(disk);
        }
        return disk;
    }
}
