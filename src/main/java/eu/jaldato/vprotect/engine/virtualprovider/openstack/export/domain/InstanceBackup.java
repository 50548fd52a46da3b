/*
 * Aggregate holding what one OpenStack instance backup needs: the instance, its disks, its Glance
 * images, the staging location and the transfer decision. Disks and images are registered after
 * construction and receive this backup's staging path and type, so their artifact and metadata
 * paths derive from the same values. Images are kept by uuid in insertion order and deduplicated,
 * while disks are appended as given. Transfer support is delegated to the held
 * ExportTransferDecision, which must be resolved before anyone asks whether the transfer is
 * direct.
 */
package eu.jaldato.vprotect.engine.virtualprovider.openstack.export.domain;

import eu.jaldato.vprotect.architecture.ddd.annotation.AggregateRoot;
import eu.jaldato.vprotect.architecture.ddd.annotation.Identity;
import eu.jaldato.vprotect.engine.api.enums.BackupFileFormat;
import eu.jaldato.vprotect.engine.api.enums.BackupType;
import eu.jaldato.vprotect.engine.api.enums.VmExportImportMode;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.image.domain.ImageDataFromGlance;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.image.domain.ImageGlance;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.image.domain.ImageId;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

@AggregateRoot
public final class InstanceBackup {

    private final InstanceNova instance;
    @Identity
    private final String backupGuid;
    private final String hypervisorManagerGuid;
    private final OpenstackBackupType backupType;
    private final StagingPath stagingPath;
    private final boolean downloadImageFromGlance;
    private final VmExportImportMode exportMode;
    private final ExportTransferDecision transferDecision;
    /**
     * Keyed by image uuid. LinkedHashMap keeps the order images were added, and both images() and
     * listImagesPresentInGlance return them in that order.
     */
    private final Map<String, ImageGlance> images = new LinkedHashMap<>();
    /**
     * Disk uuids are not checked for uniqueness, so duplicates are kept and disk() returns the
     * first match.
     */
    private final List<Disk> disks = new ArrayList<>();

    /**
     * Each disk receives this backup's staging path, so its artifact paths are built from the same
     * location as the instance metadata.
     */
    public void addDisk(String uuid, String guid, String name, long size, boolean present, boolean excludedFromBackup, boolean cinder) {
        disks.add(new Disk(uuid, guid, name, stagingPath, size, present, excludedFromBackup, cinder));
    }

    public Optional<Disk> disk(String uuid) {
        return disks.stream().filter(disk -> disk.uuid().equals(uuid)).findFirst();
    }

    /**
     * Sums only present, non-excluded cinder disks. For example, cinder disks of 5 and 7 bytes
     * plus an excluded 3-byte one give 12.
     */
    public long expectedFullExportBytes() {
        return disks.stream().mapToLong(Disk::includedCinderSizeBytes).sum();
    }

    /**
     * Checks the instance id, type, staging path and a non-blank GUID up front. exportMode and
     * hypervisorManagerGuid are not checked and may be null. The type is wrapped once in
     * OpenstackBackupType, and that same object is shared with InstanceNova, so instance and disk
     * metadata agree on incremental versus full.
     */
    public InstanceBackup(InstanceId instanceId, String backupGuid, BackupType backupType, StagingPath stagingPath, boolean downloadImageFromGlance, VmExportImportMode exportMode, String hypervisorManagerGuid, ExportTransferDecision transferDecision) {
        Objects.requireNonNull(instanceId, "Instance is required");
        Objects.requireNonNull(backupType, "Backup type is required");
        Objects.requireNonNull(stagingPath, "Staging path is required");
        if (backupGuid == null || backupGuid.isBlank()) {
            throw new IllegalArgumentException("Backup GUID is required");
        }
        OpenstackBackupType validatedType = new OpenstackBackupType(backupType);
        this.instance = new InstanceNova(instanceId, validatedType, stagingPath);
        this.backupGuid = backupGuid;
        this.backupType = validatedType;
        this.stagingPath = stagingPath;
        this.downloadImageFromGlance = downloadImageFromGlance;
        this.exportMode = exportMode;
        this.hypervisorManagerGuid = hypervisorManagerGuid;
        this.transferDecision = Objects.requireNonNull(transferDecision, "Transfer decision is required");
    }

    public InstanceNova instance() {
        return instance;
    }

    public InstanceId instanceId() {
        return instance.id();
    }

    public String backupGuid() {
        return backupGuid;
    }

    public String hypervisorManagerGuid() {
        return hypervisorManagerGuid;
    }

    public BackupType backupType() {
        return backupType.value();
    }

    public VmExportImportMode exportMode() {
        return exportMode;
    }

    /**
     * Delegates to the decision object. transferDecision() hands out that same object, so callers
     * see the resolved state.
     */
    public void resolveTransferSupport(boolean supported) {
        transferDecision.resolveTransferSupport(supported);
    }

    public ExportTransferDecision transferDecision() {
        return transferDecision;
    }

    public StagingPath stagingPath() {
        return stagingPath;
    }

    public boolean downloadImageFromGlance() {
        return downloadImageFromGlance;
    }

    /**
     * Returns a snapshot list that later additions do not change. Its elements are still the same
     * ImageGlance objects that updateImage modifies.
     */
    public List<ImageGlance> images() {
        return List.copyOf(images.values());
    }

    public List<ImageGlance> listImagesPresentInGlance() {
        return images.values().stream()
                .filter(ImageGlance::presentInGlance)
                .toList();
    }

    public Optional<ImageGlance> image(String uuid) {
        return Optional.ofNullable(images.get(uuid));
    }

    /**
     * Rejects a null list or element. Each image is re-created through addImage with this backup's
     * type and staging path, so only its id and two flags carry over.
     */
    public void addImages(List<ImageGlance> images) {
        Objects.requireNonNull(images, "Images are required");
        for (ImageGlance image : images) {
            Objects.requireNonNull(image, "Image is required");
            addImage(image.id(), image.presentInGlance(), image.excludedFromBackup());
        }
    }

    /**
     * A repeated uuid with an equal ImageId is ignored and the first flags are kept. A different
     * ImageId under the same uuid throws. For example, adding id X first as present, then as
     * absent, leaves it present.
     */
    public void addImage(ImageId imageId, boolean presentInGlance, boolean excludedFromBackup) {
        Objects.requireNonNull(imageId, "Image ID is required");
        var previous = images.get(imageId.uuid());
        if (previous != null) {
            if (!previous.id().equals(imageId)) {
                throw new IllegalArgumentException("Conflicting image identity for UUID " + imageId.uuid());
            }
            return;
        }
        images.put(imageId.uuid(), createImage(imageId, presentInGlance, excludedFromBackup));
    }

    /**
     * Only already registered images can be updated. The lookup uses the uuid from the Glance
     * data, and the stored image is changed in place.
     */
    public void updateImage(ImageDataFromGlance data) {
        Objects.requireNonNull(data, "Glance image data is required");
        ImageGlance imageToUpdate = image(data.id().uuid())
            .orElseThrow(() -> new IllegalArgumentException("Image is not registered: " + data.id().uuid()));
        imageToUpdate.update(data);
    }

    private ImageGlance createImage(ImageId imageId, boolean presentInGlance, boolean excludedFromBackup) {
        // Images inherit the backup type, staging path and download flag from this backup.
        return new ImageGlance(imageId, backupType(), stagingPath, presentInGlance, excludedFromBackup, downloadImageFromGlance);
    }


    public BackupFileFormat instanceMetadataFormat() {
        return instance.metadataFormat();
    }

    /**
     * The format depends only on the backup type, so it is the same for every disk.
     */
    public BackupFileFormat diskMetadataFormat() {
        return backupType.isIncremental() ? BackupFileFormat.DISK_META_JSON_INC : BackupFileFormat.DISK_META_JSON;
    }

    public String instanceMetadataPath() {
        return instance.metadataPath();
    }

    public String volumeMetadataPath(String volumeId) {
        return metadataPathForBackupType(volumeId);
    }

    public String imageMetadataPath(String imageId) {
        return metadataPathForBackupType(imageId);
    }

    /**
     * Volume and image metadata share this naming: resource id plus .json, or .json.inc for
     * incremental. For example, image img1 in an incremental backup gives
     * filePath("img1.json.inc").
     */
    private String metadataPathForBackupType(String resourceId) {
        String extension = backupType.isIncremental() ? ".json.inc" : ".json";
        return stagingPath.filePath(resourceId + extension);
    }

    /**
     * Factories that fix the backup type to FULL or INCREMENTAL. All other arguments are validated
     * by the constructor.
     */
    public static InstanceBackup full(InstanceId instanceId, String backupGuid, StagingPath stagingPath, boolean downloadImageFromGlance, VmExportImportMode exportMode, String hypervisorManagerGuid, ExportTransferDecision transferDecision) {
        return new InstanceBackup(instanceId, backupGuid, BackupType.FULL, stagingPath, downloadImageFromGlance, exportMode, hypervisorManagerGuid, transferDecision);
    }

    public static InstanceBackup incremental(InstanceId instanceId, String backupGuid, StagingPath stagingPath, boolean downloadImageFromGlance, VmExportImportMode exportMode, String hypervisorManagerGuid, ExportTransferDecision transferDecision) {
        return new InstanceBackup(instanceId, backupGuid, BackupType.INCREMENTAL, stagingPath, downloadImageFromGlance, exportMode, hypervisorManagerGuid, transferDecision);
    }

}
