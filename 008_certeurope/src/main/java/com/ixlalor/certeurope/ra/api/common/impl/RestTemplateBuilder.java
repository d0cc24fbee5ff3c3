/*
 * Fluent builder for a Spring RestTemplate backed by an Apache HttpClient, with optional TLS,
 * hostname checking and proxy settings. The setters only record values. build either wraps a
 * supplied HttpClient or makes one from those values, creating an SSLContext from the key and
 * trust stores when none is given. The template it returns has exactly one message converter,
 * which uses RestClientObjectMapper.
 */
package com.ixlalor.certeurope.ra.api.common.impl;

import com.google.common.base.Throwables;
import com.ixlalor.certeurope.ra.api.common.util.RestClientObjectMapper;
import com.ixlalor.jcore.rest.serializer.converter.ShareMessageConverter;

import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Objects;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.impl.client.HttpClientBuilder;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

public class RestTemplateBuilder {

    private boolean sslEnabled;
    private KeyStore trustStore;
    private KeyStore keyStore;
    private char[] keyStorePassword;
    private SSLContext sslContext;
    /**
     * Hostname checking stays on unless verifyHost(false) is called.
     */
    private boolean verifyHost = true;

    private boolean proxyEnabled;
    private String proxyHost;
    /**
     * -1 means no port is set, and the proxy is then skipped even if it was enabled.
     */
    private int proxyPort = -1;

    /**
     * When set, this client is used as is, and the SSL, hostname and proxy settings are ignored.
     */
    private HttpClient httpClient;

    public RestTemplateBuilder enableSsl() {
        this.sslEnabled = true;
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

    public RestTemplateBuilder enableProxy() {
        this.proxyEnabled = true;
        return this;
    }

    public RestTemplateBuilder proxyHost(String host) {
        this.proxyHost = host;
        return this;
    }

    public RestTemplateBuilder proxyPort(int port) {
        this.proxyPort = port;
        return this;
    }

    public RestTemplateBuilder httpClient(HttpClient client) {
        this.httpClient = client;
        return this;
    }

    public RestTemplateBuilder verifyHost(boolean checkHostname){
        this.verifyHost = checkHostname;
        return this;
    }

    /**
     * The client built on the first call is stored in httpClient, so any later call reuses it and
     * ignores settings changed in between.
     */
    public RestTemplate build() {
        if (Objects.isNull(httpClient)) {
            httpClient = buildHttpClient();
        }

        HttpComponentsClientHttpRequestFactory httpRequestFactory =
                new HttpComponentsClientHttpRequestFactory(httpClient);

        RestTemplate restTemplate = new RestTemplate(httpRequestFactory);
        // This replaces the default converter list, so any request or response body goes through
        // the single converter.
        restTemplate.setMessageConverters(Collections.singletonList(configureConverter()));

        return restTemplate;
    }

    private ShareMessageConverter configureConverter() {
        RestClientObjectMapper mapper = new RestClientObjectMapper();
        ShareMessageConverter converter = new ShareMessageConverter();
        converter.setObjectMapper(mapper);
        return converter;
    }

    private HttpClient buildHttpClient() {
        HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();

        // A supplied sslContext takes precedence, and the key and trust stores are then unused.
        if (sslEnabled) {
            if (sslContext == null) {
                initSSLContext();
            }

            httpClientBuilder.setSSLContext(sslContext);
        }
        
        if (!verifyHost) {
            // NoopHostnameVerifier accepts any hostname, so the certificate's names are not
            // compared with the target host.
            httpClientBuilder.setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE);
        }

        // All three conditions must hold: enableProxy().proxyHost("p") with no proxyPort call
        // leaves the port at -1 and configures no proxy.
        if (proxyEnabled && proxyHost != null && proxyPort != -1) {
            HttpHost proxy = new HttpHost(proxyHost, proxyPort);
            httpClientBuilder.setProxy(proxy);
        }

        return httpClientBuilder.build();
    }

    private void initSSLContext() {
        try {
            sslContext = SSLContext.getInstance("TLS");
            // These stay null when no store is given, and SSLContext.init then falls back to the
            // installed providers' default managers.
            KeyManager[] keyManagers = null;
            TrustManager[] trustManagers = null;

            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("PKIX");
            if (keyStore != null) {
                // A null keyStorePassword is passed straight through to the factory.
                keyManagerFactory.init(keyStore, keyStorePassword);
                keyManagers = keyManagerFactory.getKeyManagers();
            }

            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("PKIX");
            if (trustStore != null) {
                trustManagerFactory.init(trustStore);
                trustManagers = trustManagerFactory.getTrustManagers();
            }

            sslContext.init(keyManagers, trustManagers, new SecureRandom());
        } catch (Exception e) {
            // Throwables.propagate rethrows the failure unchecked, so build aborts and never
            // continues with an uninitialised context.
            Throwables.propagate(e);
        }
    }

}
