package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.ceph;

import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.OpenstackCommandExecutor;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.OpenstackNodeConfiguration;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.OpenstackHypervisorStorageRepository;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.OpenstackStorageProviderRepository;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.OpenstackVirtualMachineDiskRepository;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.OpenstackVirtualMachineRepository;

import java.util.List;

/**
 * Ceph work on the volumes of an OpenStack cloud. Cinder's RBD backend keeps a volume as the image
 * "volume-&lt;volume id&gt;" and each of its snapshots as the image snapshot "snapshot-&lt;snapshot id&gt;".
 */
public class OpenStackCephOperations {
    private final CephIncrementalOperations incrementalOperations;

    public OpenStackCephOperations(OpenstackVirtualMachineRepository virtualMachineRepository,
                                   OpenstackVirtualMachineDiskRepository virtualMachineDiskRepository,
                                   OpenstackHypervisorStorageRepository hypervisorStorageRepository,
                                   OpenstackStorageProviderRepository storageProvider,
                                   OpenstackCommandExecutor commandExecutor,
                                   CephDeviceConnectorFactory deviceConnectorFactory,
                                   CephIncrementalOperations incrementalOperations,
                                   OpenstackNodeConfiguration nodeConfiguration) {
        this.incrementalOperations = incrementalOperations;
    }

    /**
     * The extents of the volume that changed from one of its Cinder snapshots to a later one.
     */
    public List<CephIncrementalOperations.Extent> changedExtents(String volumeUuid, String fromSnapshotId, String toSnapshotId) {
        return incrementalOperations.diff("volume-" + volumeUuid, "snapshot-" + fromSnapshotId, "snapshot-" + toSnapshotId);
    }
}
