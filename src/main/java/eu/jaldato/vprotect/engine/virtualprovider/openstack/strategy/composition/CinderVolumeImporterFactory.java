/*
 * Builds Cinder volume importers for the two restore transport modes, SSH transfer and disk
 * attachment, along with their companions that run after the instance is created. Each method
 * wires a concrete importer from collaborators: the API factory supplies OpenStack API clients,
 * and OpenstackInfra supplies repositories, command execution, file system and threading services.
 * Every call builds a fresh object graph, and no state is kept between calls. Where one method
 * needs a collaborator in two places, it creates that collaborator once and passes the same
 * instance to both.
 */
package eu.jaldato.vprotect.engine.virtualprovider.openstack.strategy.composition;

import eu.jaldato.vprotect.engine.backupprovider.filesystem.FileSystemProgressMonitor;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.ceph.OpenStackCephOperations;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.factory.OpenStackApiFactory;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.modularized.OpenstackClientFactory;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.modularized.OpenstackConnectorProvider;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.modularized.OpenstackInfra;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.task.OpenstackRestoreTaskOperations;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model.OpenstackSettings;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model.timeout.DefaultVolumeRemoveTimeoutPolicy;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.restore.image.OpenstackImageImporter;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.restore.instance.legacy.CinderVolumeImporterAfterInstanceCreation;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.restore.volume.deploy.CopyDataIfRequired;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.restore.volume.importflow.CinderVolumeImporter;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.volume.lifecycle.OpenStackVolumeManager;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.strategy.diskattachment.OpenStackProxyVmProvider;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.strategy.diskattachment.importflow.cinder.CinderDiskAttachmentImporter;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.strategy.diskattachment.importflow.cinder.DiskAttachmentImporterAfterInstanceCreation;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.strategy.diskattachment.importflow.cinder.LocalFileFetcher;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.strategy.sshtransfer.importflow.CinderSshTransferImporter;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.strategy.sshtransfer.importflow.SshTransferImporterAfterInstanceCreation;
import eu.jaldato.vprotect.featuretoggle.client.usecase.ToggleClient;

public class CinderVolumeImporterFactory {

    /**
     * The private constructor blocks instantiation, so the class is used only through its static
     * methods.
     */
    private CinderVolumeImporterFactory() {
    }

    /**
     * The result is typed as the general importer, but it is always a CinderSshTransferImporter.
     */
    public static CinderVolumeImporter createForSshTransfer(OpenStackApiFactory apiFactory, OpenstackConnectorProvider connector, OpenstackRestoreTaskOperations task, OpenstackImageImporter imageImporter, OpenstackInfra infra) {
        // The Ceph operations object is built from eight infra collaborators on each call. It is
        // not shared with any other importer this factory creates.
        OpenStackCephOperations cephOperations = new OpenStackCephOperations(infra.virtualMachineRepository(),
                                                                             infra.virtualMachineDiskRepository(),
                                                                             infra.hypervisorStorageRepository(),
                                                                             infra.storageProvider(),
                                                                             infra.commandExecutor(),
                                                                             infra.cephDeviceConnectorFactory(),
                                                                             infra.cephIncrementalOperations(),
                                                                             infra.nodeConfiguration());
        // The VM and VM-disk repositories passed here are the same infra instances handed to the
        // Ceph operations above, so both work on the same stored data.
        return new CinderSshTransferImporter(connector,
                                             task,
                                             imageImporter,
                                             apiFactory.createVolumeManager(),
                                             cephOperations,
                                             infra.virtualMachineDiskRepository(),
                                             infra.virtualMachineRepository());
    }

    /**
     * Unlike the SSH variant, this method returns the concrete CinderDiskAttachmentImporter type.
     * Beyond the API factory it needs the feature toggles, the client registry and the settings.
     */
    public static CinderDiskAttachmentImporter createForDiskAttachement(OpenStackApiFactory apiFactory,
                                                                        OpenstackRestoreTaskOperations task,
                                                                        OpenstackImageImporter imageImporter,
                                                                        FileSystemProgressMonitor fileSystemProgressMonitor,
                                                                        ToggleClient toggleClient,
                                                                        OpenstackClientFactory clientRegistry,
                                                                        OpenstackInfra infra,
                                                                        OpenstackSettings settings) {
        // Created once so that the proxy-VM provider and the importer below share a single volume
        // manager instead of each getting its own from the API factory.
        OpenStackVolumeManager volumeManager = apiFactory.createVolumeManager();
        // The proxy-VM provider gets the allocated-resource repository and SCSI operations in
        // addition to the shared volume manager.
        OpenStackProxyVmProvider proxyVmProvider = new OpenStackProxyVmProvider(apiFactory,
                                                                                task,
                                                                                infra.allocatedResourceRepository(),
                                                                                infra.virtualMachineRepository(),
                                                                                infra.scsiOperations(),
                                                                                volumeManager);
        // CopyDataIfRequired wraps a data transfer obtained for the given progress monitor.
        // LocalFileFetcher is built from the toggle client and the infra file system. A new
        // DefaultVolumeRemoveTimeoutPolicy is created per call. The final argument is the
        // auto-scan-auth-domains flag read from settings at construction time.
        return new CinderDiskAttachmentImporter(apiFactory,
                                                infra.diskOperations(),
                                                task,
                                                imageImporter,
                                                volumeManager,
                                                toggleClient,
                                                clientRegistry,
                                                proxyVmProvider,
                                                new CopyDataIfRequired(infra.dataTransferFactory().forProgressMonitor(fileSystemProgressMonitor)),
                                                infra.virtualMachineRepository(),
                                                infra.projectRepository(),
                                                infra.nodeRepository(),
                                                infra.threadOps(),
                                                new LocalFileFetcher(toggleClient, infra.fileSystem()),
                                                new DefaultVolumeRemoveTimeoutPolicy(), settings.isAutoScanAuthDomains());
    }

    /**
     * The SSH post-creation step gets a server API from the API factory and the hypervisor
     * repository.
     */
    public static CinderVolumeImporterAfterInstanceCreation createSshTransferImporterAfterInstanceCreation(OpenstackRestoreTaskOperations restoreTask, OpenStackApiFactory apiFactory, OpenstackInfra infra) {
        return new SshTransferImporterAfterInstanceCreation(restoreTask, apiFactory.createServerApi(), infra.hypervisorRepository());
    }

    /**
     * Takes no dependencies, so every call returns an independent instance built with the
     * no-argument constructor.
     */
    public static CinderVolumeImporterAfterInstanceCreation createDiskAttachmentImporterAfterInstanceCreation() {
        return new DiskAttachmentImporterAfterInstanceCreation();
    }
}
