package eu.jaldato.vprotect.engine.virtualprovider.openstack.strategy;

import eu.jaldato.vprotect.engine.api.domain.protectedentities.VirtualMachine;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.model.OpenstackVirtualMachineDisk;

import java.util.List;

/**
 * Syncs an instance's disks with the central server, handed in by the caller.
 */
public interface OpenstackDiskSynchronizer {
    /**
     * Records the disks the cloud now reports for the VM.
     */
    void sync(VirtualMachine vm, List<OpenstackVirtualMachineDisk> disks);
}
