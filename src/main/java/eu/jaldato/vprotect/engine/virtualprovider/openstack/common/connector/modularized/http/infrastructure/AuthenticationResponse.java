/*
 * Holds the JSON body of a Keystone token-creation reply as read by Jackson, plus two values
 * Jackson never touches: the request URL and the reply headers, which the caller must set after
 * parsing. The nested types mirror the token object: its project and domain scope, the user, the
 * auth methods, timestamps kept as raw strings, and a service catalog of typed services, each with
 * its endpoints. OpenstackHttpSession reads the headers, project, expiry and catalog from here to
 * build a session. Unknown JSON fields are ignored at every level, so extra keys in a reply do not
 * fail parsing.
 */
package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.modularized.http.infrastructure;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

/**
 * Response for Openstack tokens creation request
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AuthenticationResponse {

    /**
     * The whole reply is wrapped in one token object; if that key is absent this stays null and
     * OpenstackHttpSession rejects the response.
     */
    @JsonProperty("token")
    private Token token;

    /**
     * Not part of the JSON; set through setUrl or setFullUrl, both of which write this same field.
     */
    @JsonIgnore
    private String fullUrl;

    /**
     * Excluded from JSON mapping, so this stays null unless setHeaders is called;
     * OpenstackHttpSession searches it for X-Subject-Token when building a session.
     */
    @JsonIgnore
    private Map<String, String> headers;

    /**
     * Same effect as setFullUrl; either name may be used.
     */
    public void setUrl(String fullUrl) {
        this.fullUrl = fullUrl;
    }

    public Token getToken() {
        return token;
    }

    public String getFullUrl() {
        return fullUrl;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    @JsonProperty("token")
    public void setToken(Token token) {
        this.token = token;
    }

    @JsonIgnore
    public void setFullUrl(String fullUrl) {
        this.fullUrl = fullUrl;
    }

    @JsonIgnore
    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Token {

        /**
         * Stays null when the JSON has no catalog key, and the session builder then throws.
         */
        @JsonProperty("catalog")
        private List<CatalogService> catalog = null;
        /**
         * Null for a token not scoped to a project, which the session builder rejects.
         */
        @JsonProperty("project")
        private Project project;
        @JsonProperty("domain")
        private Domain domain;
        @JsonProperty("methods")
        private List<String> methods = null;
        /**
         * Kept as the raw string; the session parses it with Instant.parse, so it must be an
         * ISO-8601 instant such as one ending in Z.
         */
        @JsonProperty("expires_at")
        private String expiresAt;
        @JsonProperty("user")
        private User user;
        @JsonProperty("audit_ids")
        private List<String> auditIds = null;
        /**
         * Raw string, not parsed anywhere in this document.
         */
        @JsonProperty("issued_at")
        private String issuedAt;

        public List<CatalogService> getCatalog() {
            return catalog;
        }

        public Project getProject() {
            return project;
        }

        public Domain getDomain() {
            return domain;
        }

        public List<String> getMethods() {
            return methods;
        }

        public String getExpiresAt() {
            return expiresAt;
        }

        public User getUser() {
            return user;
        }

        public List<String> getAuditIds() {
            return auditIds;
        }

        public String getIssuedAt() {
            return issuedAt;
        }

        @JsonProperty("catalog")
        public void setCatalog(List<CatalogService> catalog) {
            this.catalog = catalog;
        }

        @JsonProperty("project")
        public void setProject(Project project) {
            this.project = project;
        }

        @JsonProperty("domain")
        public void setDomain(Domain domain) {
            this.domain = domain;
        }

        @JsonProperty("methods")
        public void setMethods(List<String> methods) {
            this.methods = methods;
        }

        @JsonProperty("expires_at")
        public void setExpiresAt(String expiresAt) {
            this.expiresAt = expiresAt;
        }

        @JsonProperty("user")
        public void setUser(User user) {
            this.user = user;
        }

        @JsonProperty("audit_ids")
        public void setAuditIds(List<String> auditIds) {
            this.auditIds = auditIds;
        }

        @JsonProperty("issued_at")
        public void setIssuedAt(String issuedAt) {
            this.issuedAt = issuedAt;
        }

    }

    /**
     * Identity the token was issued to, with its owning domain.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class User {

        @JsonProperty("domain")
        private Domain domain;
        @JsonProperty("id")
        private String id;
        @JsonProperty("name")
        private String name;
        @JsonProperty("password_expires_at")
        private String passwordExpiresAt;

        public Domain getDomain() {
            return domain;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getPasswordExpiresAt() {
            return passwordExpiresAt;
        }

        @JsonProperty("domain")
        public void setDomain(Domain domain) {
            this.domain = domain;
        }

        @JsonProperty("id")
        public void setId(String id) {
            this.id = id;
        }

        @JsonProperty("name")
        public void setName(String name) {
            this.name = name;
        }

        @JsonProperty("password_expires_at")
        public void setPasswordExpiresAt(String passwordExpiresAt) {
            this.passwordExpiresAt = passwordExpiresAt;
        }

    }

    /**
     * Domain reference shared by Token, User and Project; only id and name are mapped.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Domain {

        @JsonProperty("id")
        private String id;
        @JsonProperty("name")
        private String name;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        @JsonProperty("id")
        public void setId(String id) {
            this.id = id;
        }

        @JsonProperty("name")
        public void setName(String name) {
            this.name = name;
        }

    }

    /**
     * Scope target; its id becomes the session's project id.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Project {

        @JsonProperty("id")
        private String id;
        @JsonProperty("domain")
        private Domain domain;

        public String getId() {
            return id;
        }

        public Domain getDomain() {
            return domain;
        }

        @JsonProperty("id")
        public void setId(String id) {
            this.id = id;
        }

        @JsonProperty("domain")
        public void setDomain(Domain domain) {
            this.domain = domain;
        }

    }

    /**
     * One catalog entry; with no annotations Jackson binds type and endpoints through the getter
     * and setter names. The session matches type against fixed names such as compute or volumev3.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class CatalogService {

        private String type;
        private List<CatalogEndpoint> endpoints;

        public String getType() {
            return type;
        }

        public List<CatalogEndpoint> getEndpoints() {
            return endpoints;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setEndpoints(List<CatalogEndpoint> endpoints) {
            this.endpoints = endpoints;
        }

    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class CatalogEndpoint {

        /**
         * Bound to the JSON key interface, which cannot be a Java field name; compared
         * case-insensitively against the requested EndpointInterfaceType description.
         */
        @JsonProperty("interface")
        private String interfaceType;
        /**
         * Region name and regionId may both be present; a match on either one counts for the
         * requested region.
         */
        private String region;
        @JsonProperty("region_id")
        private String regionId;
        private String url;

        public String getInterfaceType() {
            return interfaceType;
        }

        public String getRegion() {
            return region;
        }

        public String getRegionId() {
            return regionId;
        }

        public String getUrl() {
            return url;
        }

        @JsonProperty("interface")
        public void setInterfaceType(String interfaceType) {
            this.interfaceType = interfaceType;
        }

        public void setRegion(String region) {
            this.region = region;
        }

        @JsonProperty("region_id")
        public void setRegionId(String regionId) {
            this.regionId = regionId;
        }

        public void setUrl(String url) {
            this.url = url;
        }

    }

}
