// Stands in for the central server's VM disk records (Cinder volumes and Glance images), per VM guid.
package stubs.server;

import eu.jaldato.vprotect.engine.api.domain.VirtualMachineDisk;
import eu.jaldato.vprotect.engine.api.enums.VirtualMachineDiskType;
import eu.jaldato.vprotect.engine.api.repository.VirtualMachineDiskRepository;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class InMemoryVirtualMachineDiskRepository implements VirtualMachineDiskRepository {
    private final Map<String, List<VirtualMachineDisk>> disksByVm = new ConcurrentHashMap<>();

    public VirtualMachineDisk save(String vmGuid, VirtualMachineDisk disk) {
        disksByVm.computeIfAbsent(vmGuid, guid -> new CopyOnWriteArrayList<>()).add(disk);
        return disk;
    }

    @Override
    public List<VirtualMachineDisk> list(String vmGuid) {
        return List.copyOf(disksByVm.getOrDefault(vmGuid, List.of()));
    }

    @Override
    public List<VirtualMachineDisk> getByVmAndType(String vmGuid, VirtualMachineDiskType type) {
        return list(vmGuid).stream().filter(disk -> disk.getType() == type).toList();
    }
}
