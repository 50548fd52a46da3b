/*
 * Builds and holds an authenticated OpenStack session: a token id, a project id, an expiry instant
 * and an unmodifiable map from service to base URL. createSession makes a bare session that knows
 * only the identity endpoint; fromAuthenticationResponse turns a parsed Keystone reply into a full
 * session by taking the token id from the headers and picking one catalog endpoint per service for
 * the wanted region and interface. Callers then ask getEndpointForService for a URL, which throws
 * for any service the catalog did not offer.
 */
package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.modularized.http.infrastructure;

import eu.jaldato.vprotect.engine.api.enums.EndpointInterfaceType;

import java.net.MalformedURLException;
import java.net.URL;
import java.time.Instant;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public record OpenstackHttpSession(
        String tokenId,
        String projectId,
        Instant expiresAt,
        Map<OpenstackService, URL> endpoints) implements HttpSessionContext {

    /**
     * Map.copyOf makes the map unmodifiable and throws NullPointerException on a null map, key or
     * value.
     */
    public OpenstackHttpSession {
        endpoints = Map.copyOf(endpoints);
    }

    /**
     * Session before login: token, project and expiry are null, and only IDENTITY resolves.
     */
    public static OpenstackHttpSession createSession(URL identityEndpoint) {
        return new OpenstackHttpSession(
                null,
                null,
                null,
                Map.of(OpenstackService.IDENTITY, identityEndpoint));
    }

    public static OpenstackHttpSession fromAuthenticationResponse(
            AuthenticationResponse response,
            String region,
            EndpointInterfaceType interfaceType,
            URL identityEndpoint) {
        // Runs first, so a reply without a usable token header fails before the body is checked.
        String tokenId = extractTokenId(response.getHeaders());
        var token = Objects.requireNonNull(response.getToken(), "Keystone response has no token");
        var project = Objects.requireNonNull(token.getProject(), "Keystone token is not scoped to a project");
        Map<OpenstackService, URL> endpoints
                = resolveEndpoints(token.getCatalog(), region, interfaceType, identityEndpoint);
        // Instant.parse throws DateTimeParseException if expires_at is not an ISO-8601 instant.
        return new OpenstackHttpSession(
                tokenId,
                project.getId(),
                Instant.parse(token.getExpiresAt()),
                endpoints);
    }

    private static String extractTokenId(Map<String, String> headers) {
        // Header names match case-insensitively and null or blank values are skipped, so the first
        // non-blank X-Subject-Token value wins.
        return headers.entrySet().stream()
                .filter(entry -> "X-Subject-Token".equalsIgnoreCase(entry.getKey()))
                .map(Map.Entry::getValue)
                .filter(value -> value != null && !value.isBlank())
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("Keystone response has no X-Subject-Token header"));
    }

    private static Map<OpenstackService, URL> resolveEndpoints(
            List<AuthenticationResponse.CatalogService> catalog,
            String region,
            EndpointInterfaceType interfaceType,
            URL identityEndpoint) {
        var endpoints = new EnumMap<OpenstackService, URL>(OpenstackService.class);
        // Put first so IDENTITY is present even when the catalog has no matching identity entry; a
        // match found in the loop replaces it.
        endpoints.put(OpenstackService.IDENTITY, identityEndpoint);
        Objects.requireNonNull(catalog, "Keystone response has no service catalog");
        for (var service : OpenstackService.values()) {
            findEndpoint(catalog, service, region, interfaceType)
                    .ifPresent(endpoint -> endpoints.put(service, endpoint));
        }
        return endpoints;
    }

    private static Optional<URL> findEndpoint(
            List<AuthenticationResponse.CatalogService> catalog,
            OpenstackService service,
            String region,
            EndpointInterfaceType interfaceType) {
        // Types are tried in list order and the first type with any matching endpoint wins; within
        // a type, catalog order decides. For BLOCK_STORAGE, a catalog holding both volumev3 and
        // volume entries for the region yields the volumev3 URL.
        for (String type : serviceTypes(service)) {
            var endpoint = catalog.stream()
                    .filter(item -> type.equals(item.getType()))
                    .flatMap(item -> item.getEndpoints().stream())
                    .filter(item -> interfaceType.getDescription().equalsIgnoreCase(item.getInterfaceType()))
                    .filter(item -> matchesRegion(item, service, region))
                    .findFirst()
                    .map(item -> toUrl(item.getUrl()));
            if (endpoint.isPresent()) {
                return endpoint;
            }
        }
        return Optional.empty();
    }

    private static boolean matchesRegion(
            AuthenticationResponse.CatalogEndpoint endpoint,
            OpenstackService service,
            String region) {
        // A null or blank region accepts every endpoint. With region RegionOne, an identity
        // endpoint carrying no region still matches, while a compute endpoint carrying no region
        // does not.
        return region == null
                || region.isBlank()
                || region.equals(endpoint.getRegionId())
                || region.equals(endpoint.getRegion())
                || (service == OpenstackService.IDENTITY
                    && endpoint.getRegionId() == null
                    && endpoint.getRegion() == null);
    }

    private static List<String> serviceTypes(OpenstackService service) {
        return switch (service) {
            case IDENTITY -> List.of("identity");
            case COMPUTE -> List.of("compute");
            case BLOCK_STORAGE -> List.of("volumev3", "block-storage", "volumev2", "volume");
            case NETWORK -> List.of("network");
            case IMAGE -> List.of("image");
        };
    }

    private static URL toUrl(String value) {
        try {
            // A malformed URL in the chosen catalog entry aborts the whole session build with
            // IllegalArgumentException.
            return new URL(value);
        } catch (MalformedURLException exception) {
            throw new IllegalArgumentException("Invalid endpoint in Keystone service catalog", exception);
        }
    }

    @Override
    public URL getEndpointForService(OpenstackService service) {
        var endpoint = endpoints.get(service);
        if (endpoint == null) {
            throw new IllegalStateException("No endpoint for " + service + " in the selected region and interface");
        }
        return endpoint;
    }

    @Override
    public String getProjectExternalId() {
        return projectId;
    }

    @Override
    public String getTokenExternalId() {
        return tokenId;
    }

    @Override
    public String toString() {
        // Prints only the project id and expiry; the token id is left out.
        return "OpenstackHttpSession[projectId=" + projectId + ", expiresAt=" + expiresAt + "]";
    }
}
