/*
 * Volume attachment to the proxy VM. Each attach call returns an OpenstackAttachedDisk whose
 * partition is the device path that is then read or written, and detachDisk takes such a disk
 * back.
 */
package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra;

import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.model.OpenstackVirtualMachineDisk;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model.OpenstackAttachedDisk;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

/**
 * Attaches volumes to and detaches them from the proxy VM.
 */
public interface OpenstackProxyVmOperations {
    OpenstackAttachedDisk attachEmptyDisk(String proxyVmUuid, OpenstackVirtualMachineDisk disk, String storageId);

    /**
     * Only this method and detachDisk declare timeout, interrupt and I/O failures; attachEmptyDisk
     * declares no checked exception.
     */
    OpenstackAttachedDisk attachDisk(String proxyVmUuid, String diskUuid, String snapshotUuid) throws TimeoutException, InterruptedException, IOException;

    void detachDisk(String proxyVmUuid, OpenstackAttachedDisk disk) throws TimeoutException, InterruptedException, IOException;
}
