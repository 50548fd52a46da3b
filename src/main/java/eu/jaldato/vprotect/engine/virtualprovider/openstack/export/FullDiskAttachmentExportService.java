/*
 * Exports every disk of an OpenStack instance for a full backup and returns the BackupFiles the
 * exporters produce. exportDisks fetches the instance's disks. When the microversion-router toggle
 * is on and the validator reports the volumes as multiattach, it may rescope the client to a newer
 * Nova microversion and use the registry's factory from then on. It then builds an attached-volume
 * exporter and a snapshot-backed full-volume exporter on that factory. Each disk is exported
 * either in parallel or in list order, chosen by a second toggle, and all exports share one
 * ProgressMonitor.
 */
package eu.jaldato.vprotect.engine.virtualprovider.openstack.export;

import eu.jaldato.vprotect.engine.api.domain.BackupFile;
import eu.jaldato.vprotect.engine.api.domain.ProtectedEntitySnapshot;
import eu.jaldato.vprotect.engine.api.domain.Task;
import eu.jaldato.vprotect.engine.api.domain.protectedentities.VirtualMachine;
import eu.jaldato.vprotect.engine.datatransfer.destination.EngineTransferApi;
import eu.jaldato.vprotect.engine.httpapi.progressmonitor.ProgressMonitor;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.factory.OpenStackApiFactory;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.legacy.OpenStackVolumeApi;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.modularized.NovaApiVersionChecker;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.modularized.OpenstackClientFactory;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.modularized.OpenstackConnectorProvider;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.modularized.OpenstackInfra;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.model.OpenstackVirtualMachineDisk;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model.OpenstackSettings;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.domain.Disk;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.domain.InstanceBackup;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.domain.InstanceId;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.volume.AttachedVolumeExporter;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.volume.OpenStackExporter;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.volume.OpenStackMultiattachmentValidator;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.volume.OpenstackDiskAttachmentExporterFactory;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.volume.OpenstackParallelExportExecutor;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.volume.SnapshotBackedFullVolumeExporter;
import eu.jaldato.vprotect.featuretoggle.client.usecase.ToggleClient;

import featuretoggle.FeatureToggleDefinitions;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FullDiskAttachmentExportService {
    private static final Logger log = LogManager.getLogger(FullDiskAttachmentExportService.class);
    /**
     * Minimum Nova microversion wanted for multiattach volumes; used both for the version
     * comparison and as the version the client is rescoped to.
     */
    public static final String MULTIATTACH_MIN_VERSION = "2.60";

    private final OpenStackApiFactory apiFactory;
    private final Task task;

    private final OpenStackVolumeApi volumeApi;
    private final OpenstackConnectorProvider openstackConnectorProvider;
    private final OpenstackClientFactory clientRegistry;

    private final ToggleClient toggleClient;
    private final EngineTransferApi transferApi;
    private final OpenstackSettings settings;
    private final OpenstackInfra infra;

    public FullDiskAttachmentExportService(OpenStackApiFactory apiFactory,
                                           Task task,
                                           OpenstackConnectorProvider openstackConnectorProvider,
                                           OpenstackClientFactory clientRegistry,
                                           ToggleClient toggleClient,
                                           OpenstackInfra infra,
                                           OpenstackSettings settings,
                                           EngineTransferApi transferApi) {
        this.apiFactory = apiFactory;
        this.task = task;
        // Built from the constructor's factory, so fetchVmDisks in exportDisks always runs on the
        // original client, even when a later rescope swaps the factory used by the exporters.
        this.volumeApi = apiFactory.createVolumeApi();
        this.openstackConnectorProvider = openstackConnectorProvider;
        this.clientRegistry = clientRegistry;
        this.toggleClient = toggleClient;
        // transferApi is the only argument checked for null, so a missing one fails here at
        // construction with this message.
        this.transferApi = Objects.requireNonNull(transferApi, "transferApi cannot be null");
        this.settings = settings;
        this.infra = infra;
    }

    public List<BackupFile> exportDisks(VirtualMachine vm, ProtectedEntitySnapshot currentSnapshot, InstanceBackup instance) {
        log.info("Start exporting disks");

        InstanceId instanceId = instance.instanceId();
        List<OpenstackVirtualMachineDisk> vmDisks = volumeApi.fetchVmDisks(instanceId.uuid(), instanceId.guid());

        // Starts as the injected factory and is replaced only inside the multiattach branch; both
        // exporters and the parallel executor are built on whatever value it ends with.
        var effectiveApiFactory = apiFactory;

        // With this toggle off, no multiattach check is made and the client is never rescoped.
        if (toggleClient.isEnabled(FeatureToggleDefinitions.OPENSTACK_NOVA_MICROVERSION_ORCHESTRATION_ROUTER)) {
            var validator = new OpenStackMultiattachmentValidator(openstackConnectorProvider);
            // The volume ids checked are the disks' uuids, in the order fetchVmDisks returned
            // them.
            List<String> volumeIds = vmDisks.stream()
                    .map(OpenstackVirtualMachineDisk::getUuid)
                    .collect(Collectors.toList());

            if (validator.isMultiattach(volumeIds)) {
                var currentVersion = getCurrentNovaMicroversion();
                // A missing microversion header also forces the rescope. Otherwise the rescope
                // runs only when the checker does not report the current version as at least the
                // minimum.
                if (currentVersion.isEmpty() || !NovaApiVersionChecker.isVersionAtLeast(currentVersion.get(), MULTIATTACH_MIN_VERSION)) {
                    log.info("Detected multiattach volumes. Refreshing OpenStack client with version {} [Current: {}]", MULTIATTACH_MIN_VERSION, currentVersion);
                    clientRegistry.scopeClientFromVMWithNovaMicroversion(vm, MULTIATTACH_MIN_VERSION);
                    // The factory is read only after the rescope call, so everything built below
                    // uses the registry's factory as it stands after scoping to the new
                    // microversion.
                    effectiveApiFactory = clientRegistry.apiFactory();
                }
            } else {
                log.trace("No multiattach volumes detected for VM {}. Skipping OpenStack client refresh", vm.getUuid());
            }
        }

        // The attachment exporter is built first because the full-volume exporter below takes it
        // as an argument; it also receives the instance's export mode.
        var diskAttachmentExporter = OpenstackDiskAttachmentExporterFactory.create(
                effectiveApiFactory,
                task,
                toggleClient,
                clientRegistry,
                infra,
                settings,
                transferApi,
                instance.exportMode()
        );

        // Wraps the attachment exporter and receives the instance backup, so full exports run on
        // the same factory and disk metadata.
        OpenStackExporter fullVolumeExporter = SnapshotBackedFullVolumeExporter.create(
                effectiveApiFactory,
                diskAttachmentExporter,
                instance
        );

        log.info("Start exporting volumes");
        return exportAttachedVolumes(vm, currentSnapshot, vmDisks, fullVolumeExporter, diskAttachmentExporter, effectiveApiFactory, instance);
    }

    private List<BackupFile> exportAttachedVolumes(VirtualMachine vm,
                                                   ProtectedEntitySnapshot currentSnapshot,
                                                   List<OpenstackVirtualMachineDisk> vmDisks, OpenStackExporter fullVolumeExporter,
                                                   AttachedVolumeExporter diskAttachmentExporter,
                                                   OpenStackApiFactory effectiveApiFactory,
                                                   InstanceBackup instance) {
        // The progress total is the sum of every fetched disk's size, excluded disks included.
        // This one monitor is passed to each disk's export. For example, disks of 10 and 30 units
        // give a total of 40.
        ProgressMonitor progressMonitor = new ProgressMonitor(vmDisks.stream().mapToLong(OpenstackVirtualMachineDisk::getSize).sum(), task);
        // The new-volume-attacher toggle selects the parallel path; only that path receives
        // effectiveApiFactory, which the executor takes along with the disks.
        if (toggleClient.isEnabled(FeatureToggleDefinitions.OPENSTACK_NEW_VOLUME_ATTACHER)) {
            return exportAttachedVolumesParallel(vm, currentSnapshot, vmDisks, fullVolumeExporter, diskAttachmentExporter, effectiveApiFactory, progressMonitor, instance);
        }
        return exportAttachedVolumesSequentially(vm, currentSnapshot, vmDisks, fullVolumeExporter, diskAttachmentExporter, progressMonitor, instance);
    }

    private List<BackupFile> exportAttachedVolumesSequentially(VirtualMachine vm,
                                                               ProtectedEntitySnapshot currentSnapshot,
                                                               List<OpenstackVirtualMachineDisk> vmDisks,
                                                               OpenStackExporter fullVolumeExporter,
                                                               AttachedVolumeExporter diskAttachmentExporter,
                                                               ProgressMonitor progressMonitor,
                                                               InstanceBackup instance) {
        // Disks are handled one after another in fetch order, and each exporter's list is
        // flattened into the result in that same order.
        return vmDisks.stream()
                .flatMap(vmDisk -> {
                    // Every fetched disk must have a matching Disk in the instance backup. If one
                    // is missing, orElseThrow raises NoSuchElementException and the whole export
                    // stops.
                    Disk disk = instance.disk(vmDisk.getUuid()).orElseThrow();
                    if (disk.excludedFromBackup()) {
                        // Excluded disks get whatever exportExcludedDisk returns instead of a full
                        // volume export.
                        return diskAttachmentExporter.exportExcludedDisk(disk, instance).stream();
                    }
                    return fullVolumeExporter.export(vmDisk, vm, currentSnapshot, progressMonitor, task).stream();
                })
                .toList();
    }

    private List<BackupFile> exportAttachedVolumesParallel(VirtualMachine vm,
                                                           ProtectedEntitySnapshot currentSnapshot,
                                                           List<OpenstackVirtualMachineDisk> vmDisks,
                                                           OpenStackExporter fullVolumeExporter,
                                                           AttachedVolumeExporter diskAttachmentExporter,
                                                           OpenStackApiFactory effectiveApiFactory,
                                                           ProgressMonitor progressMonitor,
                                                           InstanceBackup instance) {
        // Applies the same per-disk rule as the sequential path. The executor returns one list per
        // disk, and these are flattened here into a single list.
        return OpenstackParallelExportExecutor.map(vmDisks, effectiveApiFactory, vmDisk -> {
            Disk disk = instance.disk(vmDisk.getUuid()).orElseThrow();
            if (disk.excludedFromBackup()) {
                return diskAttachmentExporter.exportExcludedDisk(disk, instance);
            }
            return fullVolumeExporter.export(vmDisk, vm, currentSnapshot, progressMonitor, task);
        }).stream().flatMap(Collection::stream).toList();
    }

    /**
     * Returns the Nova microversion header reported by the connector, or empty when it gives none.
     */
    private Optional<String> getCurrentNovaMicroversion() {
        return openstackConnectorProvider.fetchNovaMicroversionHeader();
    }
}
