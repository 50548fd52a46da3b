/*
 * Adapts the common DiskOperator to the OpenStack-specific OpenstackDiskOperations interface. Each
 * outward call converts OpenStack disk and proxy VM types to their common forms, forwards to the
 * delegate, and converts the attached-disk result back. The delegate needs a common
 * IProxyVmProvider, so the OpenStack proxy VM operations are wrapped in ProxyVmProviderAdapter,
 * which converts in the opposite direction when the delegate calls back into it. Both layers share
 * the two static converters, which pass null through unchanged.
 */
package eu.jaldato.vprotect.engine.integration.openstack;

import eu.jaldato.vprotect.engine.api.domain.VirtualMachineDisk;
import eu.jaldato.vprotect.engine.proxyvm.AttachedDisk;
import eu.jaldato.vprotect.engine.proxyvm.DiskOperator;
import eu.jaldato.vprotect.engine.proxyvm.IProxyVmProvider;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.OpenstackDiskOperations;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.OpenstackProxyVmOperations;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.model.OpenstackVirtualMachineDisk;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.model.OpenstackVirtualMachineDiskMapper;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model.OpenstackAttachedDisk;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

public final class OpenstackDiskOperationsAdapter implements OpenstackDiskOperations {
    private final DiskOperator delegate;

    private OpenstackDiskOperationsAdapter(DiskOperator delegate) {
        this.delegate = delegate;
    }

    /**
     * Returns the interface type, so callers depend only on OpenstackDiskOperations.
     */
    public static OpenstackDiskOperations of(DiskOperator delegate) {
        return new OpenstackDiskOperationsAdapter(delegate);
    }

    @Override
    public OpenstackAttachedDisk attachEmptyDisk(
            OpenstackProxyVmOperations proxyVmProvider,
            String proxyVmUuid,
            OpenstackVirtualMachineDisk vmDisk,
            String storageId
    ) {
        // A new proxy VM wrapper is made on each call; it holds only the OpenStack operations, so
        // no state carries over between calls.
        return toOpenstackAttachedDisk(delegate.attachEmptyDisk(
                new ProxyVmProviderAdapter(proxyVmProvider),
                proxyVmUuid,
                OpenstackVirtualMachineDiskMapper.toCommon(vmDisk),
                storageId
        ));
    }

    @Override
    public OpenstackAttachedDisk attachDisk(
            OpenstackProxyVmOperations proxyVmProvider,
            String proxyVmUuid,
            String diskUuid,
            String snapshotUuid
    ) throws TimeoutException, InterruptedException, IOException {
        // Checked exceptions thrown by the delegate propagate unchanged to the caller.
        return toOpenstackAttachedDisk(delegate.attachDisk(
                new ProxyVmProviderAdapter(proxyVmProvider),
                proxyVmUuid,
                diskUuid,
                snapshotUuid
        ));
    }

    @Override
    public void detachDisk(
            OpenstackProxyVmOperations proxyVmProvider,
            String proxyVmUuid,
            OpenstackAttachedDisk disk
    ) throws TimeoutException, InterruptedException, IOException {
        // The OpenStack disk is converted back to the common AttachedDisk before the delegate sees
        // it, and a null disk stays null.
        delegate.detachDisk(new ProxyVmProviderAdapter(proxyVmProvider), proxyVmUuid, toAttachedDisk(disk));
    }

    /**
     * Copies index, UUID and partition field by field. Both attached-disk types carry the same
     * three values, so a round trip through the two converters keeps them.
     */
    private static OpenstackAttachedDisk toOpenstackAttachedDisk(AttachedDisk disk) {
        return disk == null ? null : new OpenstackAttachedDisk(disk.getIndex(), disk.getUuid(), disk.getPartition());
    }

    private static AttachedDisk toAttachedDisk(OpenstackAttachedDisk disk) {
        return disk == null ? null : new AttachedDisk(disk.index(), disk.uuid(), disk.partition());
    }

    /**
     * Works in the reverse direction of the outer class. The delegate calls these IProxyVmProvider
     * methods with common types, which are mapped to OpenStack types, sent to the OpenStack proxy
     * VM operations, and mapped back.
     */
    private record ProxyVmProviderAdapter(OpenstackProxyVmOperations delegate) implements IProxyVmProvider {
        @Override
        public AttachedDisk attachEmptyDisk(
                String proxyVmUuid,
                VirtualMachineDisk vmDisk,
                String storageId
        ) {
            // If the delegate calls back here during the outer attachEmptyDisk, the disk model
            // that toCommon produced is converted back to the OpenStack form by fromCommon.
            return toAttachedDisk(delegate.attachEmptyDisk(
                    proxyVmUuid,
                    OpenstackVirtualMachineDiskMapper.fromCommon(vmDisk),
                    storageId
            ));
        }

        @Override
        public AttachedDisk attachDisk(
                String proxyVmUuid,
                String diskUuid,
                String snapshotUuid
        ) throws TimeoutException, InterruptedException, IOException {
            return toAttachedDisk(delegate.attachDisk(proxyVmUuid, diskUuid, snapshotUuid));
        }

        @Override
        public void detachDisk(
                String proxyVmUuid,
                AttachedDisk disk
        ) throws TimeoutException, InterruptedException, IOException {
            delegate.detachDisk(proxyVmUuid, toOpenstackAttachedDisk(disk));
        }
    }
}
