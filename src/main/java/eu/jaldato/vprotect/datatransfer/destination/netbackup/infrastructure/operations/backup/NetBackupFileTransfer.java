package eu.jaldato.vprotect.datatransfer.destination.netbackup.infrastructure.operations.backup;

import java.io.IOException;

/**
 * One object being sent to NetBackup through XBSA: started, fed with the object's bytes in order,
 * then finished, which commits the object.
 */
public interface NetBackupFileTransfer {
    void start();

    void write(byte[] buffer, int offset, int length) throws IOException;

    void finish() throws IOException;
}
