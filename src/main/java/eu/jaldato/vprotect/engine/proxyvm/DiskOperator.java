/*
 * The engine's attach and detach operations, taking as first argument the IProxyVmProvider to act
 * through, with the same remaining arguments as that interface.
 */
package eu.jaldato.vprotect.engine.proxyvm;

import eu.jaldato.vprotect.engine.api.domain.VirtualMachineDisk;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

/**
 * The engine's disk operations on a proxy VM, handed in by the caller.
 */
public interface DiskOperator {
    /**
     * Returns an AttachedDisk whose partition is the device path to use.
     */
    AttachedDisk attachEmptyDisk(IProxyVmProvider provider, String proxyVmUuid, VirtualMachineDisk vmDisk, String storageId);

    AttachedDisk attachDisk(IProxyVmProvider provider, String proxyVmUuid, String diskUuid, String snapshotUuid) throws TimeoutException, InterruptedException, IOException;

    /**
     * Takes the AttachedDisk returned by an attach call.
     */
    void detachDisk(IProxyVmProvider provider, String proxyVmUuid, AttachedDisk disk) throws TimeoutException, InterruptedException, IOException;
}
