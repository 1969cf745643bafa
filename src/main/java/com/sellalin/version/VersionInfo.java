/*
 * Holds three version strings, any of which may be null, and compares them by value. Two instances
 * are equal when all three fields match, with null matching only null. Being Serializable lets an
 * instance be stored as an object in a class file attribute.
 */
package com.sellalin.version;

import java.io.Serializable;

/**
 * The version a class is stamped with, as a SerializableAttribute of its class file.
 */
public class VersionInfo implements Serializable {
    private final String specificationVersion;
    private final String packageName;
    private final String implementationVersion;

    public VersionInfo(String specificationVersion, String packageName, String implementationVersion) {
        this.specificationVersion = specificationVersion;
        this.packageName = packageName;
        this.implementationVersion = implementationVersion;
    }

    public boolean equals(Object other) {
        if (!(other instanceof VersionInfo)) {
            return false;
        }
        VersionInfo vi = (VersionInfo) other;
        return equal(specificationVersion, vi.specificationVersion)
                && equal(packageName, vi.packageName)
                && equal(implementationVersion, vi.implementationVersion);
    }

    /**
     * Two nulls count as equal, and null never equals a non-null string.
     */
    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public int hashCode() {
        // Equal instances build the same text, so the hash agrees with equals; a null field adds
        // the text "null".
        return (String.valueOf(specificationVersion) + packageName + implementationVersion).hashCode();
    }

    public String toString() {
        return "VersionInfo " + packageName + " specification " + specificationVersion
                + " implementation " + implementationVersion;
    }
}
