// Stands for the NetBackup master server reached through its XBSA API: keeps every object it is
// sent (object path, metadata, bytes) in memory.
package stubs.netbackup;

import eu.jaldato.vprotect.datatransfer.destination.netbackup.infrastructure.NetBackupXbsaApiWrapper;
import eu.jaldato.vprotect.datatransfer.destination.netbackup.infrastructure.operations.backup.NetBackupFileTransfer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class NetBackupXbsaStandIn implements NetBackupXbsaApiWrapper {
    private final List<StoredObject> objects = new ArrayList<>();

    public List<StoredObject> objects() {
        return objects;
    }

    @Override
    public synchronized NetBackupFileTransfer createTransfer(Path objectPath, long size, String clientName, String policyName,
                                                String scheduleName, String keyword, String backupId, String artifactId) {
        StoredObject object = new StoredObject(objectPath, size, clientName, policyName, scheduleName, keyword, backupId, artifactId);
        // The object is recorded as soon as its transfer is created, so it stays listed even if
        // its transaction never commits; under XBSA, an object created in a transaction only
        // persists once that transaction ends in a commit.
        objects.add(object);
        return object;
    }

    public static final class StoredObject implements NetBackupFileTransfer {
        public final Path objectPath;
        public final long size;
        public final String clientName, policyName, scheduleName, keyword, backupId, artifactId;
        private final ByteArrayOutputStream data = new ByteArrayOutputStream();
        private boolean started;
        private boolean committed;

        StoredObject(Path objectPath, long size, String clientName, String policyName, String scheduleName,
                     String keyword, String backupId, String artifactId) {
            this.objectPath = objectPath;
            this.size = size;
            this.clientName = clientName;
            this.policyName = policyName;
            this.scheduleName = scheduleName;
            this.keyword = keyword;
            this.backupId = backupId;
            this.artifactId = artifactId;
        }

        public byte[] bytes() {
            return data.toByteArray();
        }

        public boolean started() {
            return started;
        }

        public boolean committed() {
            return committed;
        }

        @Override
        public void start() {
            if (started) {
                throw new IllegalStateException("XBSA transaction already begun for " + objectPath);
            }
            started = true;
        }

        @Override
        public void write(byte[] buffer, int offset, int length) throws IOException {
            if (!started || committed) {
                throw new IOException("No open XBSA transaction for " + objectPath);
            }
            data.write(buffer, offset, length);
        }

        @Override
        public void finish() throws IOException {
            if (!started || committed) {
                throw new IOException("No open XBSA transaction for " + objectPath);
            }
            committed = true;
        }
    }
}
