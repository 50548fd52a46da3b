/*
 * Builds the AttachedVolumeExporter that exports OpenStack volumes by attaching them to the proxy
 * VM, choosing how each disk is read from the task's export mode. The shorter create overloads
 * fill in a transfer API or the mode and then call the one that takes an explicit mode.
 * Changed-block-tracking mode builds a CBT strategy and, when the Pure integration toggle is on,
 * wraps it with Ceph and Pure storage strategies that are routed per disk. Plain disk-attachment
 * mode uses one fixed Ceph strategy. Both paths end in createExporter, which builds the volume
 * attacher around the proxy VM; every collaborator comes from OpenstackInfra, and the class keeps
 * no state.
 */
package eu.jaldato.vprotect.engine.virtualprovider.openstack.export.volume;

import eu.jaldato.vprotect.engine.api.domain.Task;
import eu.jaldato.vprotect.engine.api.enums.VmExportImportMode;
import eu.jaldato.vprotect.engine.datamanager.cbt.DiskAttachmentCBTExportStrategy;
import eu.jaldato.vprotect.engine.datamanager.cbt.OpenStackParallelCbtDiskAttachmentExportStrategy;
import eu.jaldato.vprotect.engine.datamanager.cbt.SingleThreadDiskAttachmentCbtExportStrategy;
import eu.jaldato.vprotect.engine.datatransfer.destination.EngineTransferApi;
import eu.jaldato.vprotect.engine.util.ExportImportUtils;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.ceph.OpenStackCephOperations;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.factory.OpenStackApiFactory;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.modularized.OpenstackClientFactory;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.modularized.OpenstackInfra;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.pure.OpenStackPureApiProvider;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model.OpenstackSettings;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model.exception.OpenStackConfigurationException;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model.timeout.DefaultVolumeRemoveTimeoutPolicy;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.snapshot.OpenStackSnapshotManager;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.volume.lifecycle.OpenStackVolumeManager;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.volume.ceph.CephBlockSizeProvider;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.volume.ceph.CephDiskExportStrategy;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.volume.pure.OpenStackPureExportOperations;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.volume.pure.PureDiskExportStrategy;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.strategy.diskattachment.OpenStackProxyVmProvider;
import eu.jaldato.vprotect.featuretoggle.client.usecase.ToggleClient;

import featuretoggle.FeatureToggleDefinitions;

import java.util.List;

public class OpenstackDiskAttachmentExporterFactory {
    /**
     * For callers with no transfer API of their own: passes EngineTransferApi.unsupported() to the
     * exporter in its place.
     */
    public static AttachedVolumeExporter create(OpenStackApiFactory apiFactory,
                                                Task task,
                                                ToggleClient toggleClient,
                                                OpenstackClientFactory clientRegistry,
                                                OpenstackInfra infra,
                                                OpenstackSettings settings) {
        return create(apiFactory, task, toggleClient, clientRegistry, infra, settings, EngineTransferApi.unsupported());
    }

    public static AttachedVolumeExporter create(OpenStackApiFactory apiFactory,
                                                Task task,
                                                ToggleClient toggleClient,
                                                OpenstackClientFactory clientRegistry,
                                                OpenstackInfra infra,
                                                OpenstackSettings settings,
                                                EngineTransferApi transferApi) {
        // Reads the mode from the task, so a caller that already knows the mode can skip this step
        // by calling the eight-argument overload.
        var mode = ExportImportUtils.getVmExportImportMode(task);

        return create(apiFactory, task, toggleClient, clientRegistry, infra, settings, transferApi, mode);
    }

    public static AttachedVolumeExporter create(OpenStackApiFactory apiFactory,
                                                Task task,
                                                ToggleClient toggleClient,
                                                OpenstackClientFactory clientRegistry,
                                                OpenstackInfra infra,
                                                OpenstackSettings settings,
                                                EngineTransferApi transferApi,
                                                VmExportImportMode mode) {
        // Only these two modes are accepted. Any other value, including null (the == checks do not
        // throw on null), falls through to the exception below.
        if (mode == VmExportImportMode.DISK_ATTACHMENT_CHANGED_BLOCK_TRACKING) {
            return createCbtDiskAttachmentExporter(apiFactory, task, toggleClient, clientRegistry, infra, settings, transferApi);
        } else if (mode == VmExportImportMode.DISK_ATTACHMENT) {
            return createCephDiskAttachmentExporter(apiFactory, task, toggleClient, clientRegistry, infra, settings, transferApi);
        }

        // Reached for any mode other than the two disk-attachment modes, so an unsupported mode
        // fails here before any strategy, manager or attacher is built.
        throw new OpenStackConfigurationException("Unknown disk attachment export mode");
    }

    private static AttachedVolumeExporter createCbtDiskAttachmentExporter(OpenStackApiFactory apiFactory,
                                                                          Task task,
                                                                          ToggleClient toggleClient,
                                                                          OpenstackClientFactory clientRegistry,
                                                                          OpenstackInfra infra,
                                                                          OpenstackSettings settings,
                                                                          EngineTransferApi transferApi) {
        // The CBT strategy is built once. The same instance goes to the fixed router, or to the
        // resolver, readiness checker and per-disk router, so all of them refer to one strategy
        // object.
        var cbtExportStrategy = selectCBTExportStrategy(task, toggleClient, infra);

        // With the Pure integration toggle off, every disk is exported by the CBT strategy alone.
        // The snapshot manager and the Ceph and Pure strategies below are never created.
        if (toggleClient.isDisabled(FeatureToggleDefinitions.OPENSTACK_PURE_INTEGRATION)) {
            DiskExportStrategyRouter strategyRouter = DiskExportStrategyRouter.fixed(cbtExportStrategy);
            return createExporter(apiFactory, task, toggleClient, clientRegistry, infra, strategyRouter, settings, transferApi);
        }

        // A single snapshot manager is shared by the Ceph and Pure strategies built below.
        OpenStackSnapshotManager snapshotManager = apiFactory.createSnapshotManager();
        // One immutable list, Ceph first and then Pure, is handed to the resolver, the readiness
        // checker and the router, so all three see the same storage-provider strategies in the
        // same order.
        List<OpenstackStorageProviderDiskExportStrategy> storageProviderStrategies = List.of(
                new CephDiskExportStrategy(
                        snapshotManager,
                        task,
                        cephOperations(infra),
                        infra.virtualMachineRepository(),
                        infra.virtualMachineDiskRepository(),
                        infra.storageProvider(),
                        toggleClient,
                        CephBlockSizeProvider.getBlockSizeInBytes(infra.nodeConfiguration())
                ),
                new PureDiskExportStrategy(
                        snapshotManager,
                        task,
                        infra.virtualMachineDiskRepository(),
                        infra.storageProvider(),
                        infra.fileSystem(),
                        pureApiProvider(infra),
                        pureExportOperations(infra)
                )
        );
        // The resolver is built first because both the readiness checker and the router take it as
        // an argument. It also receives the snapshot requirement repository and the shared CBT
        // strategy.
        DiskAttachmentExportStrategyResolver exportStrategyResolver = new DiskAttachmentExportStrategyResolver(
                infra.snapshotRequirementRepository(),
                cbtExportStrategy,
                storageProviderStrategies
        );
        // Combines the strategies and the resolver with the backup file, backup and disk
        // repositories. It must be created after the resolver and before the router that takes it.
        IncrementalReadinessChecker readinessChecker = new IncrementalReadinessChecker(
                cbtExportStrategy,
                storageProviderStrategies,
                exportStrategyResolver,
                infra.backupFileRepository(),
                infra.backupRepository(),
                infra.virtualMachineDiskRepository()
        );
        // The per-disk router gets the CBT strategy, the storage-provider list, the resolver and
        // the readiness checker. The fixed router in the toggle-off branch gets only the CBT
        // strategy.
        DiskExportStrategyRouter strategyRouter = DiskExportStrategyRouter.perDisk(
                cbtExportStrategy,
                storageProviderStrategies,
                exportStrategyResolver,
                readinessChecker
        );

        return createExporter(apiFactory, task, toggleClient, clientRegistry, infra, strategyRouter, settings, transferApi);
    }

    /**
     * The new-volume-attacher toggle picks the parallel strategy, which is given a connector
     * factory, or the single-thread one, which is given one shared connector.
     * OpenstackVolumeAttacher reads the same toggle for its attach path and slot leasing, so
     * flipping it changes both sides.
     */
    private static DiskAttachmentCBTExportStrategy selectCBTExportStrategy(Task task, ToggleClient toggleClient, OpenstackInfra infra) {
        if (toggleClient.isEnabled(FeatureToggleDefinitions.OPENSTACK_NEW_VOLUME_ATTACHER)) {
            return new OpenStackParallelCbtDiskAttachmentExportStrategy(infra.cbtDatabaseConnectorFactory(), task);
        } else {
            return new SingleThreadDiskAttachmentCbtExportStrategy(infra.cbtDatabaseConnector(), task);
        }
    }

    private static AttachedVolumeExporter createCephDiskAttachmentExporter(OpenStackApiFactory apiFactory,
                                                                           Task task,
                                                                           ToggleClient toggleClient,
                                                                           OpenstackClientFactory clientRegistry,
                                                                           OpenstackInfra infra,
                                                                           OpenstackSettings settings,
                                                                           EngineTransferApi transferApi) {
        // This mode creates its own snapshot manager and Ceph strategy and never reads the Pure
        // toggle, so Pure-backed disks are not given a separate strategy here.
        var cephExportStrategy = new CephDiskExportStrategy(
                apiFactory.createSnapshotManager(),
                task,
                cephOperations(infra),
                infra.virtualMachineRepository(),
                infra.virtualMachineDiskRepository(),
                infra.storageProvider(),
                toggleClient,
                CephBlockSizeProvider.getBlockSizeInBytes(infra.nodeConfiguration())
        );
        // A fixed router sends every disk to this one Ceph strategy, with no resolver or readiness
        // checker.
        DiskExportStrategyRouter strategyRouter = DiskExportStrategyRouter.fixed(cephExportStrategy);

        return createExporter(apiFactory, task, toggleClient, clientRegistry, infra, strategyRouter, settings, transferApi);
    }

    private static AttachedVolumeExporter createExporter(OpenStackApiFactory apiFactory,
                                                         Task task,
                                                         ToggleClient toggleClient,
                                                         OpenstackClientFactory clientRegistry,
                                                         OpenstackInfra infra,
                                                         DiskExportStrategyRouter strategyRouter,
                                                         OpenstackSettings settings,
                                                         EngineTransferApi transferApi) {
        // A new timeout policy per exporter. The attacher uses it only when it builds a
        // VolumeTransferrer for cross-project volume transfers.
        DefaultVolumeRemoveTimeoutPolicy timeoutPolicy = new DefaultVolumeRemoveTimeoutPolicy();
        // One volume manager is shared by the proxy VM provider, the attacher and each
        // AttachedVolume it returns. The volume is attached and later detached and removed through
        // the same instance.
        OpenStackVolumeManager volumeManager = apiFactory.createVolumeManager();
        // The provider is passed to the attacher, which uses it either directly or through disk
        // operations, depending on the new-volume-attacher toggle.
        OpenStackProxyVmProvider provider = new OpenStackProxyVmProvider(
                apiFactory,
                task,
                infra.allocatedResourceRepository(),
                infra.virtualMachineRepository(),
                infra.scsiOperations(),
                volumeManager
        );
        // settings.isAutoScanAuthDomains() is passed through. When it is true, the attacher skips
        // transferring the volume into the proxy VM's project.
        OpenstackVolumeAttacher volumeAttacher = new OpenstackVolumeAttacher(
                toggleClient, clientRegistry, timeoutPolicy, provider,
                infra.diskOperations(),
                volumeManager,
                infra.nodeRepository(),
                infra.virtualMachineRepository(),
                infra.threadOps(),
                settings.isAutoScanAuthDomains(),
                infra.nodeConfiguration(),
                infra.commandExecutor()
        );

        // The router and the attacher are the parts that differ between modes. The task, transfer
        // API, backup destination repository and toggle client are the same on both paths.
        return new AttachedVolumeExporter(strategyRouter, task, transferApi, infra.backupDestinationRepository(), volumeAttacher, toggleClient);
    }

    /**
     * Builds a new Ceph operations object on each call, so the CBT-with-Pure path and the plain
     * Ceph path never share one instance.
     */
    private static OpenStackCephOperations cephOperations(OpenstackInfra infra) {
        return new OpenStackCephOperations(
                infra.virtualMachineRepository(),
                infra.virtualMachineDiskRepository(),
                infra.hypervisorStorageRepository(),
                infra.storageProvider(),
                infra.commandExecutor(),
                infra.cephDeviceConnectorFactory(),
                infra.cephIncrementalOperations(),
                infra.nodeConfiguration()
        );
    }

    /**
     * Used only by the Pure strategy on the CBT path with the Pure integration toggle on. It
     * builds the Pure API access from hypervisor storage, the storage provider and the Pure HTTP
     * client factory.
     */
    private static OpenStackPureApiProvider pureApiProvider(OpenstackInfra infra) {
        return new OpenStackPureApiProvider(
                infra.hypervisorStorageRepository(),
                infra.storageProvider(),
                infra.pureHttpClientFactory()
        );
    }

    /**
     * Also used only when building the Pure strategy. It gets the file system and the VM and disk
     * repositories.
     */
    private static OpenStackPureExportOperations pureExportOperations(OpenstackInfra infra) {
        return new OpenStackPureExportOperations(
                infra.fileSystem(),
                infra.virtualMachineRepository(),
                infra.virtualMachineDiskRepository()
        );
    }

    /**
     * Private so that the class is used only through its static create methods.
     */
    private OpenstackDiskAttachmentExporterFactory() {

    }
}
