package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.modularized.http.infrastructure;

import java.net.URL;

/**
 * What an HTTP call to OpenStack needs from an authenticated session.
 */
public interface HttpSessionContext {

    /**
     * Throws when the session has no endpoint for the service.
     */
    URL getEndpointForService(OpenstackService service);

    String getProjectExternalId();

    /**
     * The Keystone token ID (from the X-Subject-Token header).
     */
    String getTokenExternalId();
}
