/*
 * Hands out the volume, snapshot, volume-lifecycle and server APIs of one scoped client, one
 * create method each.
 */
package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.factory;

import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.legacy.OpenStackServerApi;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.legacy.OpenStackVolumeApi;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.snapshot.OpenStackSnapshotManager;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.volume.lifecycle.OpenStackVolumeManager;

/**
 * Creates the cloud APIs of one scoped client.
 */
public interface OpenStackApiFactory {
    /**
     * Cinder volume access, used to list a VM's disks.
     */
    OpenStackVolumeApi createVolumeApi();

    /**
     * Snapshot manager of the same client.
     */
    OpenStackSnapshotManager createSnapshotManager();

    /**
     * Volume lifecycle manager of the same client.
     */
    OpenStackVolumeManager createVolumeManager();

    /**
     * Nova server access: listing, volume attach and detach, hypervisor host name.
     */
    OpenStackServerApi createServerApi();
}
