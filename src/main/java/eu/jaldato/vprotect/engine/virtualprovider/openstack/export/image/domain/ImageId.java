/*
 * Pairs an image's uuid with its guid; record equality compares both.
 */
package eu.jaldato.vprotect.engine.virtualprovider.openstack.export.image.domain;

import eu.jaldato.vprotect.architecture.ddd.annotation.ValueObject;

@ValueObject
public record ImageId(String uuid, String guid) {
}
