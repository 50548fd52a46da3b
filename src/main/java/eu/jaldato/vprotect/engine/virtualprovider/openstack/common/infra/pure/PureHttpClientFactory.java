package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.pure;

/**
 * Creates HTTP clients to a Pure array.
 */
public interface PureHttpClientFactory {
    PureArrayClient create(String arrayUrl, String apiToken);
}
