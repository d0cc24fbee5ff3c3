/*
 * Holds the trusted key manager settings, injected by Spring from property placeholders, and
 * registers the placeholder configurer that resolves them from tkm.properties. Other configuration
 * reads the values through the getters, such as the server URL and version used to build the RA
 * client beans.
 */
package com.ixlalor.certeurope.trustedkeymanager.configuration;

import com.ixlalor.certeurope.framework.client.configuration.ClientConfiguration;
import com.ixlalor.certeurope.framework.client.utils.exception.InitializationException;
import com.ixlalor.certeurope.trustedkeymanager.TrustedKeyManager;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.stereotype.Component;

/**
 * Spring util class
 */
@Component
public class TrustedKeyManagerProperties {

    private static final String PROPERTY_FILE_NAME = "tkm.properties";

    @Value("${tkm.server.url}")
    private String baseUrl;

    /**
     * Defaults to null when the key is absent; the other placeholders have no default, so a
     * missing key stops context startup.
     */
    @Value("${tkm.trustStorePath:#{null}}")
    private String trustStorePath;

    @Value("${tkm.trustStorePassword}")
    private String trustStorePassword;

    @Value("${tkm.version}")
    private String version;

    @Value("${tkm.token.trustStorePath}")
    private String tokenTrustStorePath;

    @Value("${tkm.token.trustStorePassword}")
    private String tokenTrustStorePassword;

    @Bean
    public static PropertySourcesPlaceholderConfigurer propertySourcesPlaceholderConfigurer() throws InitializationException {
        // Delegates to the shared client configuration with the application class and the property
        // file name.
        return ClientConfiguration.propertySourcesPlaceholderConfigurer(TrustedKeyManager.class, PROPERTY_FILE_NAME);
    }

    /**
     * @return the baseUrl
     */
    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * @return the trustStorePath
     */
    public String getTrustStorePath() {
        return trustStorePath;
    }

    /**
     * @return the trustStorePassword
     */
    public String getTrustStorePassword() {
        return trustStorePassword;
    }

    /**
     * @return the version
     */
    public String getVersion() {
        return version;
    }

    /**
     * @return token trust store path
     */
    public String getTokenTrustStorePath() {
        return tokenTrustStorePath;
    }

    /**
     * @return token trust store password
     */
    public String getTokenTrustStorePassword() {
        return tokenTrustStorePassword;
    }

}
