/*
 * Attaches and detaches volumes on a proxy VM through the Nova server API, and can first create an
 * empty volume to attach. attachEmptyDisk creates the volume through the volume manager and then
 * goes through attachDisk, so every attachment passes one shared counter. That counter is per
 * instance, starts at zero and is thread safe, and its value before the increment becomes the
 * index of the returned disk. Detaching uses the uuid held on that returned disk record.
 */
package eu.jaldato.vprotect.engine.virtualprovider.openstack.strategy.diskattachment;

import eu.jaldato.vprotect.engine.api.domain.Task;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.factory.OpenStackApiFactory;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.OpenstackProxyVmOperations;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.OpenstackScsiOperations;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.OpenstackAllocatedResourceRepository;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.OpenstackVirtualMachineRepository;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.model.OpenstackVirtualMachineDisk;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.task.OpenstackRestoreTaskOperations;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model.OpenstackAttachedDisk;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.volume.lifecycle.OpenStackVolumeManager;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.openstack4j.model.compute.VolumeAttachment;
import org.openstack4j.model.storage.block.Volume;

/**
 * Attaches volumes to the proxy VM through Nova and finds the device they appear as.
 */
public class OpenStackProxyVmProvider implements OpenstackProxyVmOperations {
    private static final Logger log = LogManager.getLogger(OpenStackProxyVmProvider.class);
    /**
     * getAndIncrement hands out 0, 1, 2 and so on in call order, also across threads, and
     * detaching never lowers it, so an index is not reused within one provider.
     */
    private final AtomicInteger attachments = new AtomicInteger();
    /**
     * A fresh server API is created from it for each attach and each detach.
     */
    private final OpenStackApiFactory apiFactory;
    private final OpenStackVolumeManager volumeManager;

    public OpenStackProxyVmProvider(OpenStackApiFactory apiFactory, Task task,
                                    OpenstackAllocatedResourceRepository allocatedResourceRepository,
                                    OpenstackVirtualMachineRepository virtualMachineRepository,
                                    OpenstackScsiOperations scsiOperations, OpenStackVolumeManager volumeManager) {
        this.apiFactory = apiFactory;
        this.volumeManager = volumeManager;
    }

    public OpenStackProxyVmProvider(OpenStackApiFactory apiFactory, OpenstackRestoreTaskOperations task,
                                    OpenstackAllocatedResourceRepository allocatedResourceRepository,
                                    OpenstackVirtualMachineRepository virtualMachineRepository,
                                    OpenstackScsiOperations scsiOperations, OpenStackVolumeManager volumeManager) {
        // The restore variant delegates with a null task; the cast to Task makes the call resolve
        // to the first constructor, since a bare null would fit both.
        this(apiFactory, (Task) null, allocatedResourceRepository, virtualMachineRepository, scsiOperations, volumeManager);
    }

    /**
     * Creates an empty volume of the disk's size in the client's project and attaches it.
     */
    @Override
    public OpenstackAttachedDisk attachEmptyDisk(String proxyVmUuid, OpenstackVirtualMachineDisk disk, String storageId) {
        // The new volume takes the source disk's name and size.
        Volume volume = volumeManager.create(disk.getName(), disk.getSize());
        // Passes null for the snapshot because the volume was just created empty.
        return attachDisk(proxyVmUuid, volume.getId(), null);
    }

    /**
     * Attaches the volume through Nova; the device Nova reports is where the volume appears. The
     * index counts the attachments made through this provider.
     */
    @Override
    public OpenstackAttachedDisk attachDisk(String proxyVmUuid, String diskUuid, String snapshotUuid) {
        // No device is requested, so the device name used from here on is the one in Nova's reply.
        VolumeAttachment attachment = apiFactory.createServerApi().attachVolume(proxyVmUuid, diskUuid, null);
        log.info("Volume {} attached to proxy VM {} as {}", diskUuid, proxyVmUuid, attachment.getDevice());
        // The index is the counter value before this increment: the first attachment gets 0, the
        // next 1.
        return new OpenstackAttachedDisk(attachments.getAndIncrement(), diskUuid, attachment.getDevice());
    }

    @Override
    public void detachDisk(String proxyVmUuid, OpenstackAttachedDisk disk) {
        // Detaches by the uuid stored on the attached-disk record; the attachment counter is left
        // unchanged.
        apiFactory.createServerApi().detachVolume(proxyVmUuid, disk.uuid());
        log.info("Volume {} detached from proxy VM {}", disk.uuid(), proxyVmUuid);
    }
}
