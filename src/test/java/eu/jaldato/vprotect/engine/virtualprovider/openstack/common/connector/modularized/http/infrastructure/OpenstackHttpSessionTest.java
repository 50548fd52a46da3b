/*
 * Tests building an OpenStack HTTP session from a Keystone v3 token response and reading a Glance
 * image from JSON. The token body carries a service catalog, and for each service the session
 * picks the endpoint that matches the requested region and interface. The token comes from the
 * x-subject-token header, while the project and expiry come from the body. A service with no
 * matching endpoint raises IllegalStateException, and toString leaves out the token.
 */
package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.modularized.http.infrastructure;

import com.fasterxml.jackson.databind.ObjectMapper;
import eu.jaldato.vprotect.engine.api.enums.EndpointInterfaceType;
import eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.modularized.http.infrastructure.model.ImageResponse;
import org.junit.jupiter.api.Test;

import java.net.URL;
import java.time.Instant;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

class OpenstackHttpSessionTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Builds one catalog endpoint JSON object with region_id set equal to region.
     */
    private static String endpoint(String iface, String region, String url) {
        return "{\"interface\":\"%s\",\"region\":\"%s\",\"region_id\":\"%s\",\"url\":\"%s\"}"
                .formatted(iface, region, region, url);
    }

    @Test
    void resolvesEndpointsFromKeystoneToken() throws Exception {
        // The catalog covers each selection case: one identity endpoint; three compute endpoints
        // of which only the third is public in RegionOne; both volumev2 and volumev3; and an image
        // endpoint in RegionTwo only.
        String json = """
                {"token":{"methods":["password"],"expires_at":"2030-01-01T10:00:00.000000Z",
                 "project":{"id":"p-1","name":"demo","domain":{"id":"default"}},"user":{"id":"u-1"},
                 "catalog":[
                  {"type":"identity","endpoints":[%s]},
                  {"type":"compute","endpoints":[%s,%s,%s]},
                  {"type":"volumev2","endpoints":[%s]},
                  {"type":"volumev3","endpoints":[%s]},
                  {"type":"image","endpoints":[%s]}]}}
                """.formatted(
                endpoint("public", "RegionOne", "http://keystone.test:5000/v3"),
                endpoint("public", "RegionTwo", "http://nova-two.test:8774/v2.1"),
                endpoint("internal", "RegionOne", "http://nova-internal.test:8774/v2.1"),
                endpoint("public", "RegionOne", "http://nova.test:8774/v2.1"),
                endpoint("public", "RegionOne", "http://cinder.test:8776/v2/p-1"),
                endpoint("public", "RegionOne", "http://cinder.test:8776/v3/p-1"),
                endpoint("public", "RegionTwo", "http://glance-two.test:9292"));
        AuthenticationResponse response = MAPPER.readValue(json, AuthenticationResponse.class);
        // The token lives in a response header, not the body, so it is set on the parsed response
        // by hand.
        response.setHeaders(Map.of("x-subject-token", "tok-1"));

        // The configured URL differs from the catalog's identity URL, and the identity check below
        // expects the catalog's value.
        OpenstackHttpSession session = OpenstackHttpSession.fromAuthenticationResponse(
                response, "RegionOne", EndpointInterfaceType.PUBLIC, new URL("http://configured.test:5000/v3"));

        assertEquals("tok-1", session.getTokenExternalId());
        assertEquals("p-1", session.getProjectExternalId());
        // An expiry with a six-digit zero fraction parses to the same instant as whole seconds.
        assertEquals(Instant.parse("2030-01-01T10:00:00Z"), session.expiresAt());
        assertEquals("http://keystone.test:5000/v3", url(session, OpenstackService.IDENTITY));
        // Of the three compute endpoints, the RegionTwo one and the internal one are skipped.
        assertEquals("http://nova.test:8774/v2.1", url(session, OpenstackService.COMPUTE));
        // With both v2 and v3 volume endpoints present, block storage resolves to the v3 URL.
        assertEquals("http://cinder.test:8776/v3/p-1", url(session, OpenstackService.BLOCK_STORAGE));
        // The image service has an endpoint only in RegionTwo, so the lookup fails with the
        // region-and-interface message.
        IllegalStateException missing = assertThrows(IllegalStateException.class,
                () -> session.getEndpointForService(OpenstackService.IMAGE));
        assertEquals("No endpoint for IMAGE in the selected region and interface", missing.getMessage());
        assertFalse(session.toString().contains("tok-1"));
    }

    private static String url(OpenstackHttpSession session, OpenstackService service) {
        return session.getEndpointForService(service).toString();
    }

    @Test
    void readsGlanceImage() throws Exception {
        // snake_case fields such as min_disk map to getters, and id is exposed as the external id.
        ImageResponse image = MAPPER.readValue("""
                {"id":"img-1","name":"cirros","size":13287936,"min_disk":2,"min_ram":64,"status":"active",
                 "created_at":"2024-05-01T10:00:00Z","visibility":"public"}
                """, ImageResponse.class);

        assertEquals("img-1", image.getExternalId());
        assertEquals(2, image.getMinDisk());
        assertEquals(13287936L, image.getSize());
        // created_at is read into a value whose toInstant gives the same UTC instant.
        assertEquals(Instant.parse("2024-05-01T10:00:00Z"), image.getCreatedAt().toInstant());
    }
}
