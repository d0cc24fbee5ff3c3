/*
 * Holds one classpath properties file and reads typed values from it. loadProperties must run
 * first, because every getter goes through getPropertiesConfiguration, which throws until a file
 * is loaded. A later load replaces the stored configuration only once the new file has parsed, so
 * a failed reload keeps the previous values. Getters without a default throw when the key is
 * absent, because missing-key errors are switched on.
 */
package com.ixlalor.certeurope.framework.commons.properties;

import com.google.common.base.Splitter;
import com.google.common.base.Throwables;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.reloading.FileChangedReloadingStrategy;
import org.springframework.core.io.ClassPathResource;

public class PropertiesManager {

    private PropertiesConfiguration propertiesConfiguration;

    public void loadProperties(final String filePathInClassPath) {
        try {
            final PropertiesConfiguration innerConf = new PropertiesConfiguration();
            innerConf.setDelimiterParsingDisabled(true); // le auto split sur , nous va pas
            innerConf.setThrowExceptionOnMissing(true);
            innerConf.setReloadingStrategy(new FileChangedReloadingStrategy());
            innerConf.load(new ClassPathResource(filePathInClassPath).getURL());
            // Assigned last, so the field never points to a half-loaded configuration.
            propertiesConfiguration = innerConf;
        } catch (ConfigurationException | IOException exception) {
            // Throwables.propagate wraps these checked exceptions in a RuntimeException.
            throw Throwables.propagate(exception);
        }
    }

    public String getString(final String key) {
        return getPropertiesConfiguration().getString(key);
    }

    public String getString(final String key, final String defaultValue) {
        return getPropertiesConfiguration().getString(key, defaultValue);
    }

    public int getInt(final String key) {
        return getPropertiesConfiguration().getInt(key);
    }

    public int getInt(final String key, final int defaultValue) {
        return getPropertiesConfiguration().getInt(key, defaultValue);
    }

    public boolean getBoolean(final String key) {
        return getPropertiesConfiguration().getBoolean(key);
    }

    public boolean getBoolean(final String key, final boolean defaultValue) {
        return getPropertiesConfiguration().getBoolean(key, defaultValue);
    }

    public List<String> getList(final String key) {
        // Splits by hand because delimiter parsing is off: " a, b,,c " gives [a, b, c]. An absent
        // key throws inside getString before any split.
        return Splitter.on(",").trimResults().omitEmptyStrings().splitToList(getPropertiesConfiguration().getString(key));
    }

    public Set<String> getAllKeys() {
        // Copies the key iterator into a new HashSet, so callers can change the result without
        // touching the configuration.
        return Sets.newHashSet(getPropertiesConfiguration().getKeys());
    }

    /**
     * Final, so subclasses can read the configuration but cannot bypass the uninitialized check.
     */
    protected final PropertiesConfiguration getPropertiesConfiguration() {
        if (propertiesConfiguration == null) {
            throw new IllegalStateException(
                    "The properties manager has not been initialized properly. Please call the loadProperties() method before trying to read any property");
        }
        return propertiesConfiguration;
    }
}
