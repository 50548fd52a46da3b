package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.restore.volume.deploy;

import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.files.OpenstackDataTransfer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import lombok.extern.log4j.Log4j2;

/**
 * Copies a restored disk file into its volume when the data is not there yet.
 */
@Log4j2
public class CopyDataIfRequired {
    private final OpenstackDataTransfer dataTransfer;

    public CopyDataIfRequired(OpenstackDataTransfer dataTransfer) {
        this.dataTransfer = dataTransfer;
    }

    /**
     * A file restored straight onto the volume's device is the device itself, so it is not copied
     * onto itself.
     */
    public void copy(Path restoredFile, String devicePath) throws IOException {
        if (Files.isSameFile(restoredFile, Path.of(devicePath))) {
            log.info("Data of {} is already on device {}", restoredFile, devicePath);
            return;
        }
        log.info("Copying {} to device {}", restoredFile, devicePath);
        dataTransfer.copy(restoredFile, devicePath);
    }
}
