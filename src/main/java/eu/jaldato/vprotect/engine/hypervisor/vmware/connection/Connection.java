package eu.jaldato.vprotect.engine.hypervisor.vmware.connection;

import com.vmware.vim25.ManagedObjectReference;

/**
 * A logged-in session with vCenter.
 */
public interface Connection {
    /**
     * The session cookie (name=value) that authenticates HTTP requests of this session, such as
     * datastore file uploads.
     */
    String getSessionCookie();

    /**
     * Registers the VM whose config file is at vmxDatastorePath ("[datastore] folder/file.vmx") in
     * the datacenter at dataCenterPath, under vmName; returns the new VM's reference.
     */
    ManagedObjectReference registerVm(String dataCenterPath, String vmxDatastorePath, String vmName);
}
