/*
 * Decides whether a dotted version is at least a minimum by comparing the parts as integers, left
 * to right.
 */
package eu.jaldato.vprotect.engine.virtualprovider.openstack.common.connector.modularized;

/**
 * Compares Nova microversions such as "2.53" part by part as numbers, so "2.9" is below "2.60".
 */
public final class NovaApiVersionChecker {
    private NovaApiVersionChecker() {
    }

    public static boolean isVersionAtLeast(String version, String minimum) {
        String[] actual = version.trim().split("\\.");
        String[] required = minimum.trim().split("\\.");
        // The shorter version is padded with zeros: "2.1" and "2.1.0" are equal.
        for (int i = 0; i < Math.max(actual.length, required.length); i++) {
            int difference = Integer.compare(part(actual, i), part(required, i));
            if (difference != 0) {
                // The first differing part decides: "2.60" against "2.9" compares 60 with 9, so it
                // is true.
                return difference > 0;
            }
        }
        // Equal versions meet the minimum.
        return true;
    }

    private static int part(String[] parts, int index) {
        // A non-numeric part such as "2.x" throws NumberFormatException.
        return index < parts.length ? Integer.parseInt(parts[index]) : 0;
    }
}
