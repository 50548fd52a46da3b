/*
 * Parses a fixed version string with its group and artifact identifiers once into a static
 * constant and exposes it through Versioned.
 */
package com.fasterxml.jackson.jaxrs.xml;

import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.core.Versioned;
import com.fasterxml.jackson.core.util.VersionUtil;

public final class PackageVersion implements Versioned {
    public final static Version VERSION = VersionUtil.parseVersion("2.22.3", "com.fasterxml.jackson.jaxrs", "jackson-jaxrs-xml-provider");

    @Override
    public Version version() {
        return VERSION;
    }
}
