package eu.jaldato.vprotect.engine.virtualprovider.openstack.export.image.domain;

import eu.jaldato.vprotect.architecture.ddd.annotation.ValueObject;

/**
 * What Glance reports of an image.
 */
@ValueObject
public record ImageDataFromGlance(ImageId id, String name, long size, String diskFormat) {
}
