package eu.jaldato.vprotect.engine.hypervisor.vmware;

/**
 * Looks up vCenter inventory.
 */
public interface VmwareResourceFetcher {
    /**
     * The inventory path of the datacenter that holds the named datastore.
     */
    String fetchDataCenterPathByDataStoreName(String dataStoreName);
}
