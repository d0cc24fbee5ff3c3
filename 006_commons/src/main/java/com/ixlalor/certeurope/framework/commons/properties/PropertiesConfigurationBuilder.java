/*
 * Builds a new Apache Commons Configuration object from a properties file on the classpath. Comma
 * splitting is off, a missing key raises an error, and the file reloads when it changes. The setup
 * is the same as PropertiesManager.loadProperties, but the object goes back to the caller instead
 * of being stored.
 */
package com.ixlalor.certeurope.framework.commons.properties;

import com.ixlalor.certeurope.framework.commons.utils.StaticUtils;

import java.io.IOException;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.reloading.FileChangedReloadingStrategy;
import org.springframework.core.io.ClassPathResource;

/**
 *
 * Permet de lire un fichier de configuration
 */
@Deprecated
public class PropertiesConfigurationBuilder {

    public PropertiesConfiguration build(final String filePathInClassPath) {
        try {
            final PropertiesConfiguration innerConf = new PropertiesConfiguration();
            innerConf.setDelimiterParsingDisabled(true); // le auto split sur , nous va pas
            // Getters without a default then throw on an absent key instead of returning null.
            innerConf.setThrowExceptionOnMissing(true);
            innerConf.setReloadingStrategy(new FileChangedReloadingStrategy());
            // getURL throws IOException when the path does not resolve on the classpath; it and
            // parse errors are caught below and rethrown unchecked.
            innerConf.load(new ClassPathResource(filePathInClassPath).getURL());
            return innerConf;
        } catch (ConfigurationException | IOException exception) {
            throw StaticUtils.asRuntime(exception);
        }
    }
}
