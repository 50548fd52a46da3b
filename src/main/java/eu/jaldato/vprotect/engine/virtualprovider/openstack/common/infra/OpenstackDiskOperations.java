/*
 * Declares how disks are attached to and detached from a VM through a proxy VM's operations, with
 * the VM named by its external id and each disk placed at a mount point.
 */
package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra;

import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.model.OpenstackVirtualMachineDisk;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model.OpenstackAttachedDisk;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

public interface OpenstackDiskOperations {
    OpenstackAttachedDisk attachEmptyDisk(OpenstackProxyVmOperations proxyVmOperations, String vmExternalId, OpenstackVirtualMachineDisk disk, String mountPoint);
    /**
     * Of the three methods, only attachDisk and detachDisk declare TimeoutException,
     * InterruptedException and IOException, so their callers must handle or rethrow these, unlike
     * callers of attachEmptyDisk.
     */
    OpenstackAttachedDisk attachDisk(OpenstackProxyVmOperations proxyVmOperations, String vmExternalId, String diskExternalId, String mountPoint) throws TimeoutException, InterruptedException, IOException;
    void detachDisk(OpenstackProxyVmOperations proxyVmOperations, String vmExternalId, OpenstackAttachedDisk attachedDisk) throws TimeoutException, InterruptedException, IOException;
}
