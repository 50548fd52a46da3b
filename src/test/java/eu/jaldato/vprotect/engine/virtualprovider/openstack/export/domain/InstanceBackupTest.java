/*
 * Tests the rules of InstanceBackup and ExportTransferDecision. A direct decision must be resolved
 * before it is read; a refused capability cannot be turned back to direct later; a staging
 * decision ignores support and refuses the SUPPORTED_CAPABILITY reason. Images are added once per
 * id, keeping the first flags and rejecting a different guid. Metadata paths and formats switch to
 * their ".inc" and INC variants for incremental backups.
 */
package eu.jaldato.vprotect.engine.virtualprovider.openstack.export.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.jaldato.vprotect.engine.api.enums.BackupFileFormat;
import eu.jaldato.vprotect.engine.api.enums.BackupType;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.domain.ExportTransferDecision.Reason;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.export.image.domain.ImageId;

import org.junit.jupiter.api.Test;

class InstanceBackupTest {
    /**
     * The instance id "i1" is what names the instance metadata file, "i1.json".
     */
    private static final InstanceId ID = new InstanceId("i1", "g1");
    private static final StagingPath STAGING = new StagingPath("/export/vm");

    /**
     * Builds a backup with a direct transfer decision and null mode and hypervisor fields; only
     * the backup type varies between tests.
     */
    private static InstanceBackup backup(BackupType type) {
        return new InstanceBackup(ID, "b", type, STAGING, false, null, null, ExportTransferDecision.direct());
    }

    @Test
    void transferDecisionResolvesOnlyForSupportedCapabilityAndUnsupportedSticks() {
        ExportTransferDecision direct = ExportTransferDecision.direct();
        // Reading a direct decision before resolveTransferSupport throws IllegalStateException.
        assertThrows(IllegalStateException.class, direct::isDirect);
        direct.resolveTransferSupport(true);
        assertTrue(direct.isDirect());

        ExportTransferDecision refused = ExportTransferDecision.direct();
        refused.resolveTransferSupport(false);
        // Once support was refused, a later true does not switch the decision back to direct.
        refused.resolveTransferSupport(true);
        assertFalse(refused.isDirect());

        ExportTransferDecision staging = ExportTransferDecision.staging(Reason.MASTER_TOGGLE_DISABLED);
        // A staging decision stays staging even when support is reported.
        staging.resolveTransferSupport(true);
        assertFalse(staging.isDirect());
        assertThrows(IllegalArgumentException.class, () -> ExportTransferDecision.staging(Reason.SUPPORTED_CAPABILITY));
    }

    @Test
    void addImageKeepsFirstFlagsAndRejectsConflictingIdentity() {
        InstanceBackup backup = backup(BackupType.FULL);
        backup.addImage(new ImageId("img", "g1"), true, false);
        // A repeat with the same id and guid is accepted but keeps the first call's flags, so
        // presentInGlance stays true.
        backup.addImage(new ImageId("img", "g1"), false, true);
        assertTrue(backup.image("img").orElseThrow().presentInGlance());
        // The same image id with a different guid ("g2") is rejected.
        assertThrows(IllegalArgumentException.class, () -> backup.addImage(new ImageId("img", "g2"), true, false));
    }

    @Test
    void metadataPathsAndFormatsFollowBackupType() {
        InstanceBackup full = backup(BackupType.FULL);
        // Paths are the staging directory plus the id and ".json"; for example /export/vm + i1
        // gives /export/vm/i1.json.
        assertEquals("/export/vm/i1.json", full.instanceMetadataPath());
        assertEquals("/export/vm/v1.json", full.volumeMetadataPath("v1"));
        assertEquals(BackupFileFormat.VM_META_OPENSTACK, full.instanceMetadataFormat());
        assertEquals(BackupFileFormat.DISK_META_JSON, full.diskMetadataFormat());

        InstanceBackup inc = backup(BackupType.INCREMENTAL);
        // The incremental type appends ".inc" to the same path.
        assertEquals("/export/vm/i1.json.inc", inc.instanceMetadataPath());
        assertEquals("/export/vm/img.json.inc", inc.imageMetadataPath("img"));
        assertEquals(BackupFileFormat.VM_META_OPENSTACK_INC, inc.instanceMetadataFormat());
        assertEquals(BackupFileFormat.DISK_META_JSON_INC, inc.diskMetadataFormat());
        // The backup-type wrapper refuses a null type at construction.
        assertThrows(NullPointerException.class, () -> new OpenstackBackupType(null));
    }
}
