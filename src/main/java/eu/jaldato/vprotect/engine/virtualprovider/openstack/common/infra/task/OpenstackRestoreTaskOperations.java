/*
 * Declares what a restore task exposes to the OpenStack restore steps: its restore context and
 * per-disk settings, a task observer, the target hypervisor cluster, SSH access to a chosen
 * hypervisor and progress monitors for a given total size. configureInstantRestore sets the
 * destination for an instant restore, and isConversionTask tells whether the task is a conversion.
 */
package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.task;

import eu.jaldato.vprotect.engine.api.dto.NameAndGuid;
import eu.jaldato.vprotect.engine.httpapi.progressmonitor.ProgressMonitor;
import eu.jaldato.vprotect.engine.remote.ssh.connector.SshConnector;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.model.OpenstackHypervisor;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.model.OpenstackHypervisorCluster;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.task.observer.TaskObserver;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.restore.model.OpenstackRestoreContext;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.restore.model.OpenstackRestoreDiskSettings;

import java.util.List;

public interface OpenstackRestoreTaskOperations {
    OpenstackRestoreContext context();

    List<OpenstackRestoreDiskSettings> diskSettings();

    void configureInstantRestore(NameAndGuid destination);

    TaskObserver observer();

    OpenstackHypervisorCluster resolveRestoreCluster();

    SshConnector getSshConnector(OpenstackHypervisor hypervisor);

    ProgressMonitor createProgressMonitor(long totalSize);

    boolean isConversionTask();
}
