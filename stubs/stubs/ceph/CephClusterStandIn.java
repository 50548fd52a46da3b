// Stands for a Ceph cluster that holds the in-memory cloud's volumes as RBD images "volume-<id>"
// with their snapshots "snapshot-<id>"; a diff compares the two snapshots' data in 4 KiB chunks.
package stubs.ceph;

import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.ceph.CephIncrementalOperations;

import java.util.List;
import java.util.NoSuchElementException;

import stubs.openstack.InMemoryCloud;

public class CephClusterStandIn implements CephIncrementalOperations {
    private static final int CHUNK_SIZE = 4096;

    private final InMemoryCloud cloud;

    public CephClusterStandIn(InMemoryCloud cloud) {
        this.cloud = cloud;
    }

    @Override
    public List<Extent> diff(String image, String fromSnapshot, String toSnapshot) {
        String volumeId = strip(image, "volume-");
        return cloud.changedRanges(snapshotId(volumeId, fromSnapshot), snapshotId(volumeId, toSnapshot), CHUNK_SIZE).stream()
                .map(range -> new Extent(range[0], range[1]))
                .toList();
    }

    private String snapshotId(String volumeId, String snapshot) {
        String id = strip(snapshot, "snapshot-");
        if (!cloud.snapshotById(id).volumeId().equals(volumeId)) {
            throw new NoSuchElementException("Image volume-" + volumeId + " has no snapshot " + snapshot);
        }
        return id;
    }

    private static String strip(String name, String prefix) {
        if (!name.startsWith(prefix)) {
            throw new NoSuchElementException("No RBD name " + name);
        }
        return name.substring(prefix.length());
    }
}
