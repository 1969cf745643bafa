package com.sellalin.version;

/**
 * Decides which copy of a class a VersioningLoader takes.
 */
public interface VersionMatcher {
    /**
     * @param wanted the loader's version, fixed by the first class it defined
     * @param candidate the VersionInfo of a copy, null where it has none
     */
    boolean matches(VersionInfo wanted, VersionInfo candidate);
}
