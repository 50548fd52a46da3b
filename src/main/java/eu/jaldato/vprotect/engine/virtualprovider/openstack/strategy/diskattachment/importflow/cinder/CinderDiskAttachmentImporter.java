package eu.jaldato.vprotect.engine.virtualprovider.openstack.strategy.diskattachment.importflow.cinder;

import eu.jaldato.vprotect.engine.shared.registry.io.ThreadOps;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.factory.OpenStackApiFactory;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.modularized.OpenstackClientFactory;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.OpenstackDiskOperations;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.OpenstackNodeRepository;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.OpenstackProjectRepository;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.OpenstackVirtualMachineRepository;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.task.OpenstackRestoreTaskOperations;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model.timeout.TimeoutPolicy;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.restore.image.OpenstackImageImporter;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.restore.volume.deploy.CopyDataIfRequired;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.restore.volume.importflow.CinderVolumeImporter;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.volume.lifecycle.OpenStackVolumeManager;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.strategy.diskattachment.OpenStackProxyVmProvider;
import eu.jaldato.vprotect.featuretoggle.client.usecase.ToggleClient;

/**
 * Restores disks by attaching new volumes to the proxy VM and writing the backed-up data into them.
 */
public class CinderDiskAttachmentImporter implements CinderVolumeImporter {
    private final OpenStackApiFactory apiFactory;
    private final OpenstackDiskOperations diskOperations;
    private final OpenstackRestoreTaskOperations task;
    private final OpenstackImageImporter imageImporter;
    private final OpenStackVolumeManager volumeManager;
    private final ToggleClient toggleClient;
    private final OpenstackClientFactory clientRegistry;
    private final OpenStackProxyVmProvider proxyVmProvider;
    private final CopyDataIfRequired copyDataIfRequired;
    private final OpenstackVirtualMachineRepository virtualMachineRepository;
    private final OpenstackProjectRepository projectRepository;
    private final OpenstackNodeRepository nodeRepository;
    private final ThreadOps threadOps;
    private final LocalFileFetcher localFileFetcher;
    private final TimeoutPolicy timeoutPolicy;
    private final boolean autoScanAuthDomains;

    public CinderDiskAttachmentImporter(OpenStackApiFactory apiFactory,
                                        OpenstackDiskOperations diskOperations,
                                        OpenstackRestoreTaskOperations task,
                                        OpenstackImageImporter imageImporter,
                                        OpenStackVolumeManager volumeManager,
                                        ToggleClient toggleClient,
                                        OpenstackClientFactory clientRegistry,
                                        OpenStackProxyVmProvider proxyVmProvider,
                                        CopyDataIfRequired copyDataIfRequired,
                                        OpenstackVirtualMachineRepository virtualMachineRepository,
                                        OpenstackProjectRepository projectRepository,
                                        OpenstackNodeRepository nodeRepository,
                                        ThreadOps threadOps,
                                        LocalFileFetcher localFileFetcher,
                                        TimeoutPolicy timeoutPolicy,
                                        boolean autoScanAuthDomains) {
        this.apiFactory = apiFactory;
        this.diskOperations = diskOperations;
        this.task = task;
        this.imageImporter = imageImporter;
        this.volumeManager = volumeManager;
        this.toggleClient = toggleClient;
        this.clientRegistry = clientRegistry;
        this.proxyVmProvider = proxyVmProvider;
        this.copyDataIfRequired = copyDataIfRequired;
        this.virtualMachineRepository = virtualMachineRepository;
        this.projectRepository = projectRepository;
        this.nodeRepository = nodeRepository;
        this.threadOps = threadOps;
        this.localFileFetcher = localFileFetcher;
        this.timeoutPolicy = timeoutPolicy;
        this.autoScanAuthDomains = autoScanAuthDomains;
    }
}
