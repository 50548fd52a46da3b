/*
 * Holds one image's identity, backup type, staging path and flags, all fixed at construction, plus
 * the data Glance reported, which starts absent. glanceData gives an empty Optional until update
 * has been called, and each later update replaces the earlier data. update accepts only data whose
 * id equals this image's id.
 */
package eu.jaldato.vprotect.engine.virtualprovider.openstack.export.image.domain;

import eu.jaldato.vprotect.architecture.ddd.annotation.Entity;
import eu.jaldato.vprotect.architecture.ddd.annotation.Identity;
import eu.jaldato.vprotect.engine.api.enums.BackupType;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.domain.StagingPath;

import java.util.Optional;

/**
 * A Glance image of an instance backup; update keeps the data Glance reported.
 */
@Entity
public final class ImageGlance {
    @Identity
    private final ImageId id;
    private final BackupType backupType;
    private final StagingPath stagingPath;
    private final boolean presentInGlance;
    private final boolean excludedFromBackup;
    private final boolean downloadImageFromGlance;
    /**
     * The only mutable field; null until update sets it, and exposed only as an Optional.
     */
    private ImageDataFromGlance glanceData;

    public ImageGlance(ImageId id, BackupType backupType, StagingPath stagingPath, boolean presentInGlance,
                       boolean excludedFromBackup, boolean downloadImageFromGlance) {
        this.id = id;
        this.backupType = backupType;
        this.stagingPath = stagingPath;
        this.presentInGlance = presentInGlance;
        this.excludedFromBackup = excludedFromBackup;
        this.downloadImageFromGlance = downloadImageFromGlance;
    }

    public ImageId id() {
        return id;
    }

    public BackupType backupType() {
        return backupType;
    }

    public StagingPath stagingPath() {
        return stagingPath;
    }

    public boolean presentInGlance() {
        return presentInGlance;
    }

    public boolean excludedFromBackup() {
        return excludedFromBackup;
    }

    public boolean downloadImageFromGlance() {
        return downloadImageFromGlance;
    }

    public Optional<ImageDataFromGlance> glanceData() {
        return Optional.ofNullable(glanceData);
    }

    public void update(ImageDataFromGlance data) {
        // Ids are compared by record equality, so both uuid and guid must match; on a mismatch it
        // throws and the previous data stays.
        if (!id.equals(data.id())) {
            throw new IllegalArgumentException("Glance data of " + data.id().uuid() + " does not belong to image " + id.uuid());
        }
        this.glanceData = data;
    }
}
