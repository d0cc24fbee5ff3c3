/*
 * Reads a class's Implementation-Version from its package metadata, failing loudly when none
 * exists.
 */
package com.ixlalor.certeurope.framework.commons.version;

public class VersionHelper {
    public String getVersionFromClass(final Class<?> clazz) {
        String version = clazz.getPackage().getImplementationVersion();
        // The version is null when the manifest has no such attribute.
        if (version == null) {
            throw new RuntimeException("Couldn't find implementation version of class " + clazz);
        }

        return version;
    }
}
