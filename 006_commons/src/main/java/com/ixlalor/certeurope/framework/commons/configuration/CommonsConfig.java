/*
 * Spring configuration that registers five shared helpers as beans, each built with its
 * no-argument constructor, so Spring keeps one instance of each by default and injects that same
 * object wherever it is needed.
 */
package com.ixlalor.certeurope.framework.commons.configuration;

import com.ixlalor.certeurope.framework.commons.properties.PropertiesConfigurationBuilder;
import com.ixlalor.certeurope.framework.commons.properties.PropertiesManager;
import com.ixlalor.certeurope.framework.commons.time.Clock;
import com.ixlalor.certeurope.framework.commons.utils.SirenValidator;
import com.ixlalor.certeurope.framework.commons.version.VersionHelper;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CommonsConfig {

    @Bean
    public Clock clock() {
        return new Clock();
    }

    @Bean
    public PropertiesManager propertiesManager() {
        // The manager starts empty, so a caller must run loadProperties before any getter, or
        // every read throws IllegalStateException.
        return new PropertiesManager();
    }

    @Bean
    public PropertiesConfigurationBuilder propertiesConfigurationBuilder() {
        return new PropertiesConfigurationBuilder();
    }

    @Bean
    public VersionHelper versionHelper() {
        return new VersionHelper();
    }

    @Bean
    public SirenValidator sirenValidator() {
        return new SirenValidator();
    }

}
