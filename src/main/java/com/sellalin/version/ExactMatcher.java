package com.sellalin.version;

/**
 * Takes a copy whose VersionInfo equals the one asked for.
 */
public class ExactMatcher implements VersionMatcher {
    public boolean matches(VersionInfo wanted, VersionInfo candidate) {
        return wanted.equals(candidate);
    }
}
