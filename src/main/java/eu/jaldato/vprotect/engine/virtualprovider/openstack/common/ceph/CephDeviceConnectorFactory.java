package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.ceph;

/**
 * Maps Ceph images and snapshots as block devices on this node.
 */
public interface CephDeviceConnectorFactory {
}
