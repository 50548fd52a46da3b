/*
 * Drives the NetBackup destination through its artifact API against NetBackupXbsaStandIn and
 * inspects what it stored. The destination is built from a configuration (mount path, client,
 * policy, schedule, keyword, backup id), a fixed clock and the XBSA object. open starts an object,
 * write appends bytes, and close commits it. The tests check the object path taken from the
 * artifact's relative parent, the metadata copied from the configuration and artifact id, and that
 * a closed artifact refuses further writes.
 */
package eu.jaldato.vprotect.datatransfer.destination.netbackup;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.jaldato.vprotect.datatransfer.destination.api.artifact.DestinationArtifact;
import eu.jaldato.vprotect.datatransfer.destination.api.artifact.DestinationArtifactContext;
import eu.jaldato.vprotect.datatransfer.destination.api.artifact.DestinationArtifactContext.ArtifactId;
import eu.jaldato.vprotect.datatransfer.destination.api.artifact.DestinationArtifactContext.SourceSize;
import eu.jaldato.vprotect.datatransfer.mode.TransferMode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Set;

import org.junit.jupiter.api.Test;
import stubs.netbackup.NetBackupXbsaStandIn;

class NetBackupDestinationArtifactsTest {
    private final NetBackupXbsaStandIn xbsa = new NetBackupXbsaStandIn();
    /**
     * The clock is fixed at the epoch, so the destination sees one constant time in every run.
     */
    private final NetBackupDestinationArtifacts destination = new NetBackupDestinationArtifacts(
            new NetBackupDestinationConfiguration(Path.of("/mnt/nb"), "client1", "policy1", "daily", "kw", "b-7"),
            Clock.fixed(Instant.EPOCH, ZoneOffset.UTC), xbsa);

    /**
     * Opens with a null first argument, artifact id a-1 and the given source size, always in
     * block-access mode, which is the only mode the destination supports.
     */
    private DestinationArtifact open(String relativePath, long size) {
        return destination.open(null, new DestinationArtifactContext(new ArtifactId("a-1"), Path.of(relativePath),
                new SourceSize(size)), TransferMode.BLOCK_ACCESS);
    }

    @Test
    void sendsTheFileAsOneCommittedObjectUnderTheRelativeParent() throws IOException {
        assertEquals(Set.of(TransferMode.BLOCK_ACCESS), destination.supportedModes());
        byte[] data = "disk-bytes".getBytes(StandardCharsets.UTF_8);
        try (DestinationArtifact artifact = open("vm1/disk0.raw", data.length)) {
            // Splitting the data at byte 4 across two writes checks that chunks are concatenated
            // into a single stored object.
            artifact.write(data, 0, 4);
            artifact.write(data, 4, data.length - 4);
        }
        NetBackupXbsaStandIn.StoredObject object = xbsa.objects().get(0);
        // The object path is the artifact's parent made absolute: vm1/disk0.raw gives /vm1, with
        // the file name dropped.
        assertEquals(Path.of("/vm1"), object.objectPath);
        assertEquals(data.length, object.size);
        assertEquals("client1|policy1|daily|kw|b-7|a-1", String.join("|", object.clientName, object.policyName,
                object.scheduleName, object.keyword, object.backupId, object.artifactId));
        assertArrayEquals(data, object.bytes());
        // The object is committed by the close at the end of the try block.
        assertTrue(object.committed());
    }

    @Test
    void nestedFolderKeepsItsWholeParentAndClosedArtifactRefusesWrites() throws IOException {
        // Opening alone starts the object: before any write or close it already exists, with its
        // whole nested parent /vm1/2024/inc.
        DestinationArtifact artifact = open("vm1/2024/inc/disk0.raw.inc", 0);
        assertEquals(Path.of("/vm1/2024/inc"), xbsa.objects().get(0).objectPath);
        assertTrue(xbsa.objects().get(0).started());
        artifact.close();
        // A second close must not throw.
        artifact.close();
        // Once closed, any write fails with IOException.
        assertThrows(IOException.class, () -> artifact.write(new byte[1], 0, 1));
    }
}
