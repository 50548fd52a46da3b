/*
 * Static conversions between the OpenStack disk model and the engine's VirtualMachineDisk, copying
 * guid, uuid, name, size and both flags by position in the constructors.
 */
package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.model;

import eu.jaldato.vprotect.engine.api.domain.VirtualMachineDisk;
import eu.jaldato.vprotect.engine.api.enums.VirtualMachineDiskType;

/**
 * Converts between the OpenStack disk model and the engine's own; null stays null.
 */
public final class OpenstackVirtualMachineDiskMapper {
    /**
     * The class has only static methods and is never instantiated.
     */
    private OpenstackVirtualMachineDiskMapper() {
    }

    public static VirtualMachineDisk toCommon(OpenstackVirtualMachineDisk disk) {
        // The type is fixed to OPENSTACK_CINDER, so every disk converted here is tagged as a
        // Cinder volume.
        return disk == null ? null : new VirtualMachineDisk(disk.getGuid(), disk.getUuid(), disk.getName(), disk.getSize(),
                disk.isPresent(), disk.isExcludedFromBackup(), VirtualMachineDiskType.OPENSTACK_CINDER);
    }

    public static OpenstackVirtualMachineDisk fromCommon(VirtualMachineDisk disk) {
        // The engine disk's type is dropped because this model has no such field; converting the
        // result back with toCommon always gives OPENSTACK_CINDER.
        return disk == null ? null : new OpenstackVirtualMachineDisk(disk.getGuid(), disk.getUuid(), disk.getName(),
                disk.getSize(), disk.isPresent(), disk.isExcludedFromBackup());
    }
}
