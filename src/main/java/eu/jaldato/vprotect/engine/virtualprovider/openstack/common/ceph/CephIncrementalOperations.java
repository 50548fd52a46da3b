package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.ceph;

/**
 * The Ceph cluster's changed-extent queries between snapshots of an image.
 */
public interface CephIncrementalOperations {
}
