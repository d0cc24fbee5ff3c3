/*
 * Spring configuration that scans the engine packages for components and loads engine.properties
 * from the classpath into the environment.
 */
package com.ixlalor.certeurope.certsigncenter.engine.signature.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;

/**
 * Engine spring config.
 *
 */
@Configuration
@ComponentScan(basePackages = "com.ixlalor.certeurope.certsigncenter.engine")
@PropertySource(value = { "classpath:/engine.properties" })
public class EngineSpringConfig {

    // Static so Spring can register this placeholder post-processor, which resolves ${...} values
    // from those properties, before it creates this configuration class.
    @Bean
    public static PropertySourcesPlaceholderConfigurer propertyPlaceholderConfigurer() {
        return new PropertySourcesPlaceholderConfigurer();
    }
}
