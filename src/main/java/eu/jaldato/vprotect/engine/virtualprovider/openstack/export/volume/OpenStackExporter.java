/*
 * Declares one export operation that turns a single instance disk, within a given snapshot and
 * task, into the backup files it produced, reporting progress through the monitor.
 */
package eu.jaldato.vprotect.engine.virtualprovider.openstack.export.volume;

import eu.jaldato.vprotect.engine.api.domain.BackupFile;
import eu.jaldato.vprotect.engine.api.domain.ProtectedEntitySnapshot;
import eu.jaldato.vprotect.engine.api.domain.Task;
import eu.jaldato.vprotect.engine.api.domain.protectedentities.VirtualMachine;
import eu.jaldato.vprotect.engine.httpapi.progressmonitor.ProgressMonitor;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.model.OpenstackVirtualMachineDisk;

import java.util.List;

/**
 * Exports one volume of an instance.
 */
public interface OpenStackExporter {
    List<BackupFile> export(OpenstackVirtualMachineDisk vmDisk, VirtualMachine vm, ProtectedEntitySnapshot snapshot,
                            ProgressMonitor progressMonitor, Task task);
}
