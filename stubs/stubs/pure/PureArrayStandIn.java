// Stands for a Pure array (a management URL and an API token) that holds the in-memory cloud's
// volumes as "volume-<id>-cinder" with snapshots "<volume>.snapshot-<id>"; its volume diff compares
// the two snapshots' data at the requested block size.
package stubs.pure;

import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.pure.PureArrayClient;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.pure.PureHttpClientFactory;

import java.util.NoSuchElementException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.openstack.InMemoryCloud;

public class PureArrayStandIn implements PureHttpClientFactory {
    private static final Pattern SNAPSHOT = Pattern.compile("volume-(.+)-cinder\\.snapshot-(.+)");

    private final InMemoryCloud cloud;
    private final String url;
    private final String apiToken;

    public PureArrayStandIn(InMemoryCloud cloud, String url, String apiToken) {
        this.cloud = cloud;
        this.url = url;
        this.apiToken = apiToken;
    }

    @Override
    public PureArrayClient create(String arrayUrl, String token) {
        if (!url.equals(arrayUrl)) {
            throw new IllegalStateException("No Pure array at " + arrayUrl);
        }
        if (!apiToken.equals(token)) {
            throw new IllegalStateException("Pure array " + url + " refused the API token");
        }
        return (snapshot, baseSnapshot, blockSize) -> cloud.changedRanges(snapshotId(baseSnapshot), snapshotId(snapshot), blockSize)
                .stream()
                .map(range -> new PureArrayClient.DiffSegment(range[0], range[1]))
                .toList();
    }

    private String snapshotId(String name) {
        Matcher matcher = SNAPSHOT.matcher(name);
        if (!matcher.matches() || !cloud.snapshotById(matcher.group(2)).volumeId().equals(matcher.group(1))) {
            throw new NoSuchElementException("No snapshot " + name + " on array " + url);
        }
        return matcher.group(2);
    }
}
