/*
 * A hypervisor's disk operations on its proxy VM, addressed by the proxy VM's uuid; attach calls
 * return an AttachedDisk that detach takes back.
 */
package eu.jaldato.vprotect.engine.proxyvm;

import eu.jaldato.vprotect.engine.api.domain.VirtualMachineDisk;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

/**
 * A hypervisor's way of attaching disks to its proxy VM.
 */
public interface IProxyVmProvider {
    /**
     * Only this call declares no checked exceptions.
     */
    AttachedDisk attachEmptyDisk(String proxyVmUuid, VirtualMachineDisk vmDisk, String storageId);

    AttachedDisk attachDisk(String proxyVmUuid, String diskUuid, String snapshotUuid) throws TimeoutException, InterruptedException, IOException;

    /**
     * Expects the AttachedDisk an attach call returned.
     */
    void detachDisk(String proxyVmUuid, AttachedDisk disk) throws TimeoutException, InterruptedException, IOException;
}
