package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.model.securitygroup;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A security group as a server lists it: by name only.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class ServerSecurityGroupResponse {
    private String name;
}
