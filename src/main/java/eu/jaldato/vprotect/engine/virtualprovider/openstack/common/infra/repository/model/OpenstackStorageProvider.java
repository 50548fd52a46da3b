package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.infra.repository.model;

import eu.jaldato.vprotect.engine.api.enums.UnderlyingStorageType;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A storage provider: its type and, for an array, the management address and API token.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class OpenstackStorageProvider {
    private String guid;
    private UnderlyingStorageType type;
    private String url;
    private String apiToken;
}
