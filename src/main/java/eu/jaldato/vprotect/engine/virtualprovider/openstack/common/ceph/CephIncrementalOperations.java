package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.ceph;

import java.util.List;

/**
 * The Ceph cluster's changed-extent queries between snapshots of an image.
 */
public interface CephIncrementalOperations {
    /**
     * The extents of the image that differ between its snapshots fromSnapshot and toSnapshot, in
     * offset order (what "rbd diff --from-snap" lists).
     */
    List<Extent> diff(String image, String fromSnapshot, String toSnapshot);

    record Extent(long offset, long length) {
    }
}
