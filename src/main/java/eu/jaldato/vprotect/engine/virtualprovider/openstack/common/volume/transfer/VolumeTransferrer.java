/*
 * Moves volumes from one client scope's project into another's. For each volume in list order, the
 * source project's manager offers it for transfer, the target project's manager accepts it, and
 * the target is then polled until it reports the volume available. Only then does the next volume
 * start. A timeout or interrupt while waiting throws OpenStackException and ends the loop, and
 * volumes earlier in the list stay in the target project.
 */
package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.volume.transfer;

import eu.jaldato.vprotect.engine.shared.registry.io.ThreadOps;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.factory.OpenStackSdkClientFactoryUseCase;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.modularized.OpenstackClientFactory;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model.exception.OpenStackException;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model.timeout.TimeoutPolicy;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.volume.lifecycle.OpenStackVolumeManager;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.openstack4j.model.storage.block.Volume;
import org.openstack4j.model.storage.block.VolumeTransfer;

/**
 * Moves volumes from one project into another.
 */
public class VolumeTransferrer {
    private static final Logger log = LogManager.getLogger(VolumeTransferrer.class);
    /**
     * Pause between two status polls of a transferred volume, in milliseconds.
     */
    private static final long POLL_MILLIS = 1000;

    private final OpenstackClientFactory clientRegistry;
    private final TimeoutPolicy timeoutPolicy;
    private final ThreadOps threadOps;

    public VolumeTransferrer(OpenstackClientFactory clientRegistry, TimeoutPolicy timeoutPolicy, ThreadOps threadOps) {
        this.clientRegistry = clientRegistry;
        this.timeoutPolicy = timeoutPolicy;
        this.threadOps = threadOps;
    }

    public void transfer(OpenStackSdkClientFactoryUseCase.ClientScope from,
                         OpenStackSdkClientFactoryUseCase.ClientScope to,
                         List<String> volumeUuids) {
        // When both scopes are equal there is no other project to move to, so the method returns
        // without touching any volume, even for a non-empty list.
        if (from.equals(to)) {
            return;
        }
        // Both managers are built once, before the loop, and reused for every volume: the source
        // makes the offers and the target accepts them.
        OpenStackVolumeManager source = clientRegistry.apiFactory(from).createVolumeManager();
        OpenStackVolumeManager target = clientRegistry.apiFactory(to).createVolumeManager();
        for (String volumeUuid : volumeUuids) {
            log.info("Transferring volume {} from project {} to project {}", volumeUuid, from.projectGuid(), to.projectGuid());
            VolumeTransfer transfer = source.createTransfer(volumeUuid);
            // The target accepts with the id and auth key of the offer just made; the target is
            // then polled by the same uuid the volume had in the source project.
            target.acceptTransfer(transfer.getId(), transfer.getAuthKey());
            waitUntilAvailable(target, volumeUuid);
        }
    }

    /**
     * Waits, within the timeout policy, until the target project sees the volume as available.
     */
    private void waitUntilAvailable(OpenStackVolumeManager target, String volumeUuid) {
        // The deadline is set once per volume, so each volume gets the full timeout; e.g. a 300 s
        // timeout allows roughly 300 polls at one per second.
        long deadline = System.currentTimeMillis() + timeoutPolicy.timeout().toMillis();
        while (true) {
            Volume volume = target.get(volumeUuid);
            // A null volume means the target project cannot see it yet, which counts as not
            // transferred rather than as an error.
            if (volume != null && volume.getStatus() == Volume.Status.AVAILABLE) {
                return;
            }
            // The status is checked before the deadline, so a volume available on the last poll
            // still succeeds, and at least one poll happens even with a zero timeout.
            if (System.currentTimeMillis() > deadline) {
                throw new OpenStackException("Volume " + volumeUuid + " was not transferred within " + timeoutPolicy.timeout());
            }
            try {
                threadOps.sleep(POLL_MILLIS);
            } catch (InterruptedException e) {
                // Catching the exception clears the interrupt flag; setting it again lets callers
                // further up still see the interruption.
                Thread.currentThread().interrupt();
                throw new OpenStackException("Interrupted while waiting for the transfer of volume " + volumeUuid, e);
            }
        }
    }
}
