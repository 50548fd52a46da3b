/*
 * Checks that the XML provider's version constant renders group, artifact and version as one
 * slash-joined string, and that a new PackageVersion instance returns that very constant object.
 */
package com.fasterxml.jackson.jaxrs.xml;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

class PackageVersionTest {

    @Test
    void namesTheXmlProviderVersion() {
        assertEquals("com.fasterxml.jackson.jaxrs/jackson-jaxrs-xml-provider/2.22.3",
                PackageVersion.VERSION.toFullString());
        assertSame(PackageVersion.VERSION, new PackageVersion().version());
    }
}
