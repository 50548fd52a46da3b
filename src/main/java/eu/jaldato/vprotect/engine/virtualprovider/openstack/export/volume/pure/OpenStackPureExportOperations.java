/*
 * Builds staging-file paths for Pure exports by joining a VM's staging directory, found by its
 * guid, with a file name on the injected FileSystem rather than the default one, so the path
 * belongs to whichever file system was given.
 */
package eu.jaldato.vprotect.engine.virtualprovider.openstack.export.volume.pure;

import eu.jaldato.vprotect.engine.api.domain.protectedentities.VirtualMachine;
import eu.jaldato.vprotect.engine.shared.registry.FileSystem;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.OpenstackVirtualMachineDiskRepository;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.OpenstackVirtualMachineRepository;

import java.nio.file.Path;

/**
 * File work of Pure exports.
 */
public class OpenStackPureExportOperations {
    /**
     * Creates every path this class returns, so passing a different FileSystem changes where
     * staging files resolve.
     */
    private final FileSystem fileSystem;
    private final OpenstackVirtualMachineRepository virtualMachineRepository;

    public OpenStackPureExportOperations(FileSystem fileSystem,
                                         OpenstackVirtualMachineRepository virtualMachineRepository,
                                         OpenstackVirtualMachineDiskRepository virtualMachineDiskRepository) {
        this.fileSystem = fileSystem;
        this.virtualMachineRepository = virtualMachineRepository;
    }

    /**
     * A file in the VM's staging directory.
     */
    public Path stagingFile(VirtualMachine vm, String fileName) {
        return fileSystem.getPath(virtualMachineRepository.stagingDirectory(vm.getGuid()), fileName);
    }
}
