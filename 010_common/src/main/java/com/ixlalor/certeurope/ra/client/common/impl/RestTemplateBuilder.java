/*
 * Assembles a Spring RestTemplate on an Apache HttpClient whose only message converter is a
 * ShareMessageConverter backed by RestClientObjectMapper. The configuration methods return the
 * builder, so they can be chained in any order before build(). When SSL is enabled, build() uses
 * the supplied SSLContext or else creates a TLS context from the key store, its password and the
 * trust store. Without enableSsl() the stores and context are ignored and HttpClientBuilder
 * defaults apply.
 */
package com.ixlalor.certeurope.ra.client.common.impl;

import com.google.common.base.Throwables;
import com.ixlalor.certeurope.ra.client.common.util.RestClientObjectMapper;
import com.ixlalor.jcore.rest.serializer.converter.ShareMessageConverter;

import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Collections;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

/**
 * <code>RestTemplate</code> builder
 */
public class RestTemplateBuilder {

    /**
     * A context set here takes precedence over the stores. A context created by initSSLContext is
     * also kept here, so later builds reuse it even if the stores change.
     */
    private SSLContext sslContext;

    private KeyStore keyStore;

    /**
     * Used only when keyStore is set, to unlock its keys in the key manager factory.
     */
    private char[] keyStorePassword;

    private KeyStore trustStore;

    private boolean sslEnabled;

    /**
     * Enables SSL certificates verifications
     * 
     */
    public RestTemplateBuilder enableSsl() {
        sslEnabled = true;
        return this;
    }

    public RestTemplateBuilder keyStore(KeyStore keyStore) {
        this.keyStore = keyStore;
        return this;
    }

    public RestTemplateBuilder keyStorePassword(char[] password) {
        this.keyStorePassword = password;
        return this;
    }

    public RestTemplateBuilder trustStore(KeyStore trustStore) {
        this.trustStore = trustStore;
        return this;
    }

    public RestTemplateBuilder sslContext(SSLContext sslContext) {
        this.sslContext = sslContext;
        return this;
    }

    /**
     * Returns the configured <code>RestTemplate</code>
     * 
     * @return configured <code>RestTemplate</code>
     */
    public RestTemplate build() {
        HttpClient httpClient = buildHttpClient();
        HttpComponentsClientHttpRequestFactory httpRequestFactory = new HttpComponentsClientHttpRequestFactory(httpClient);
        RestTemplate restTemplate = new RestTemplate(httpRequestFactory);
        // Replacing the list drops RestTemplate's default converters, so every request and
        // response body goes through this single converter.
        restTemplate.setMessageConverters(Collections.singletonList(configureConverter()));
        return restTemplate;
    }

    private ShareMessageConverter configureConverter() {
        final RestClientObjectMapper mapper = new RestClientObjectMapper();
        final ShareMessageConverter converter = new ShareMessageConverter();
        converter.setObjectMapper(mapper);
        return converter;
    }

    private HttpClient buildHttpClient() {
        HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();
        if (sslEnabled) {
            if (sslContext == null) {
                // The created context is stored in the field, so this runs at most once per
                // builder.
                initSSLContext();
            }
            httpClientBuilder.setSSLContext(sslContext);
        }
        return httpClientBuilder.build();
    }

    private void initSSLContext() {
        try {
            sslContext = SSLContext.getInstance("TLS");
            // A null array lets SSLContext.init fall back to the installed providers' default
            // managers, so a missing store means default behaviour rather than no managers.
            KeyManager[] keyManagers = null;
            TrustManager[] trustManagers = null;

            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("PKIX");
            if (keyStore != null) {
                keyManagerFactory.init(keyStore, keyStorePassword);
                keyManagers = keyManagerFactory.getKeyManagers();
            }
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("PKIX");
            if (trustStore != null) {
                trustManagerFactory.init(trustStore);
                trustManagers = trustManagerFactory.getTrustManagers();
            }
            sslContext.init(keyManagers, trustManagers, new SecureRandom());
        }
        catch (Exception e) {
            // Any failure, such as an unknown algorithm, a wrong password or an unreadable store,
            // is rethrown unchecked, so build() throws instead of returning a client.
            Throwables.propagate(e);
        }
    }

}
