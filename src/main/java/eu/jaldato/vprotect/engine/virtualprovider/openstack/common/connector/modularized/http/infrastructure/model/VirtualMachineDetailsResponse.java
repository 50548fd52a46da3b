/*
 * Read-only model of one Nova server decoded from JSON: three fields take differently named JSON
 * keys, and unknown keys are skipped, so extra fields in a response don't make decoding fail.
 */
package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.modularized.http.infrastructure.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Nova server details as the HTTP client reads them.
 */
@Getter
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class VirtualMachineDetailsResponse {
    @JsonProperty("id")
    private String externalId;
    private String name;
    private String status;
    @JsonProperty("tenant_id")
    private String projectExternalId;
    @JsonProperty("key_name")
    private String keyPairName;
}
