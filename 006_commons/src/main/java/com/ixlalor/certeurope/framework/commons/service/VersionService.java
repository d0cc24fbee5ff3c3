/*
 * Builds the version text from a Package given by its creator: the package name, a space, then the
 * manifest implementation version. It logs the text at info level on each call.
 */
package com.ixlalor.certeurope.framework.commons.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionService implements IVersionService {

    private static final Logger LOGGER = LoggerFactory.getLogger(IVersionService.class);

    private Package thisPackage;

    public VersionService(final Package thisPackage) {
        this.thisPackage = thisPackage;
    }

    @Override
    public String getVersion() {
        // getImplementationVersion returns null when the manifest has none, so the text then ends
        // in "null".
        String version = thisPackage.getName() + " " + thisPackage.getImplementationVersion();
        LOGGER.info("Returning the version of the app : " + version);
        return version;
    }
}
