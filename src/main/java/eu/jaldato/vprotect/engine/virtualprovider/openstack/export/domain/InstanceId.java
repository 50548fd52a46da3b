package eu.jaldato.vprotect.engine.virtualprovider.openstack.export.domain;

import eu.jaldato.vprotect.architecture.ddd.annotation.ValueObject;

/**
 * An instance's OpenStack uuid and the engine's guid for it.
 */
@ValueObject
public record InstanceId(String uuid, String guid) {
}
