/*
 * Lists a VM's disks by the VM's guid: either all of them, or only those of one
 * VirtualMachineDiskType.
 */
package eu.jaldato.vprotect.engine.api.repository;

import eu.jaldato.vprotect.engine.api.domain.VirtualMachineDisk;
import eu.jaldato.vprotect.engine.api.enums.VirtualMachineDiskType;

import java.util.List;

public interface VirtualMachineDiskRepository {
    List<VirtualMachineDisk> list(String vmGuid);

    List<VirtualMachineDisk> getByVmAndType(String vmGuid, VirtualMachineDiskType type);
}
