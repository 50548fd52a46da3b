/*
 * Image details mapped from JSON, with Lombok generating getters, a builder and both constructors;
 * unknown fields are ignored.
 */
package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.modularized.http.infrastructure.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.Date;

/** Model for Glance image response details */
@JsonIgnoreProperties(
        ignoreUnknown = true
)
@Builder
@Getter
@AllArgsConstructor
@NoArgsConstructor
public class ImageResponse {

    /**
     * The JSON id is exposed as externalId; min_disk, min_ram, created_at and updated_at are
     * likewise mapped from snake_case keys.
     */
    @JsonProperty("id")
    private String externalId;

    private String name;

    private Long size;

    @JsonProperty("min_disk")
    private Integer minDisk;

    @JsonProperty("min_ram")
    private Integer minRam;

    private String status;

    @JsonProperty("created_at")
    private Date createdAt;

    @JsonProperty("updated_at")
    private Date updatedAt;
}
