/*
 * Builds a new instance from restored backup files. Only RAW-format files are taken as disks; they
 * are imported as Cinder volumes, a server is booted from those volumes, and the post-creation
 * importer is then handed the new instance. One ordered list carries the disk order through every
 * step: import order becomes volume order, and volume order decides boot index. The returned
 * OpenstackPostRestoreInventory names the instance and all its volumes.
 */
package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.restore.instance;

import eu.jaldato.vprotect.engine.api.enums.BackupFileFormat;
import eu.jaldato.vprotect.engine.task.domain.RestoredBackupFile;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.modularized.operations.ServerOperations;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.task.OpenstackRestoreTaskOperations;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.restore.instance.legacy.CinderVolumeImporterAfterInstanceCreation;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.restore.model.OpenstackRestoreContext;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.restore.model.OpenstackRestoredNetwork;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.restore.post.sync.OpenstackPostRestoreInventory;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.restore.volume.importflow.CinderVolumeImporter;

import java.util.List;

import org.openstack4j.api.Builders;
import org.openstack4j.model.compute.BDMDestType;
import org.openstack4j.model.compute.BDMSourceType;
import org.openstack4j.model.compute.ServerCreate;
import org.openstack4j.model.compute.builder.ServerCreateBuilder;

/**
 * Restores an instance: the full disk images into new volumes, then an instance booted from them.
 * The first disk is the boot disk. Increments must have been merged into their full images first.
 */
public final class OpenstackInstanceRestore {
    /**
     * This is the wait limit passed to bootAndWaitActive, in minutes.
     */
    private static final int BOOT_TIMEOUT_MINUTES = 30;

    private OpenstackInstanceRestore() {
    }

    /**
     * The steps must run in this order: the boot request names the volumes, so they must exist
     * first, and afterInstanceCreation needs the instance id, which only the boot gives.
     */
    public static OpenstackPostRestoreInventory restore(List<RestoredBackupFile> restoredBackupFiles,
                                                        CinderVolumeImporter volumeImporter,
                                                        CinderVolumeImporterAfterInstanceCreation afterInstanceCreation,
                                                        ServerOperations servers,
                                                        List<OpenstackRestoredNetwork> networks,
                                                        OpenstackRestoreTaskOperations task) {
        // Files in any format other than RAW get no volume. The filter keeps the input order, and
        // that order becomes the volume order, so the first RAW file ends up on the boot volume.
        // With no RAW files, the boot request carries no block devices.
        List<RestoredBackupFile> diskFiles = restoredBackupFiles.stream()
                .filter(file -> file.getBackupFile().getFormat() == BackupFileFormat.RAW)
                .toList();
        // Ids must line up with diskFiles by position, as afterInstanceCreation's contract states;
        // the first id becomes the boot volume.
        List<String> volumeIds = volumeImporter.importVolumes(diskFiles);
        // The boot call gets the 30-minute limit, and only the external id of the server it
        // returns is kept.
        String instanceId = servers.bootAndWaitActive(bootFromVolumes(task.context(), volumeIds, networks), BOOT_TIMEOUT_MINUTES)
                .getExternalId();
        // This call gets the same two lists, so diskFiles position i still matches volumeIds
        // position i.
        afterInstanceCreation.afterInstanceCreation(instanceId, diskFiles, volumeIds);
        // The inventory lists the new instance id and every imported volume id, with the boot
        // volume first.
        return new OpenstackPostRestoreInventory(instanceId, volumeIds);
    }

    /**
     * Builds the create request: name and flavor come from the restore context, there is one
     * network per restored network in list order, and there is one block device per volume.
     */
    private static ServerCreate bootFromVolumes(OpenstackRestoreContext context, List<String> volumeIds, List<OpenstackRestoredNetwork> networks) {
        ServerCreateBuilder server = Builders.server()
                .name(context.getInstanceName())
                .flavor(context.getFlavorId())
                .networks(networks.stream().map(OpenstackRestoredNetwork::getNetworkId).toList());
        // Example: for volumes [a, b, c], a gets boot index 0, while b and c get -1, so they are
        // attached but not booted from.
        for (int i = 0; i < volumeIds.size(); i++) {
            // Source and destination are both VOLUME, so Nova attaches the existing volume instead
            // of creating one from an image or snapshot.
            server.blockDevice(Builders.blockDeviceMapping()
                    .uuid(volumeIds.get(i))
                    .sourceType(BDMSourceType.VOLUME)
                    .destinationType(BDMDestType.VOLUME)
                    .bootIndex(i == 0 ? 0 : -1)
                    .build());
        }
        return server.build();
    }
}
