package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.pure;

import java.util.List;

/**
 * The REST API of one Pure array.
 */
public interface PureArrayClient {
    /**
     * The segments of snapshot that differ from baseSnapshot (both snapshots of one volume), at the
     * given block granularity, in offset order.
     */
    List<DiffSegment> diffVolume(String snapshot, String baseSnapshot, int blockSize);

    record DiffSegment(long offset, long length) {
    }
}
