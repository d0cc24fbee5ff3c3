/*
 * Builds SSL-enabled `RestTemplate`s for the configured base URL. It loads an optional trust store
 * from the properties, adds an optional client key store for certificate authentication, and sets
 * a proxy when proxy-vole finds a non-direct one for that URI. `ProxyVoleLogger` sends
 * proxy-vole's log output to this class's logger.
 */
package com.ixlalor.certeurope.trustedkeymanager.common;

import com.github.markusbernhardt.proxy.ProxySearch;
import com.google.common.base.Throwables;
import com.ixlalor.certeurope.ra.api.common.impl.RestTemplateBuilder;
import com.ixlalor.certeurope.trustedkeymanager.configuration.SpringApplicationConfig;
import com.ixlalor.certeurope.trustedkeymanager.configuration.TrustedKeyManagerProperties;
import com.ixlalor.certeurope.trustedkeymanager.util.KeyStoreLoader;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyStore;
import java.text.MessageFormat;
import java.util.List;
import java.util.Objects;

import org.apache.http.HttpHost;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
@SuppressWarnings({"PMD.LawOfDemeter", "PMD.AvoidCatchingGenericException"})
public class RestTemplateConfiguration {

    private static final Logger LOGGER = LoggerFactory.getLogger(SpringApplicationConfig.class);

    @Autowired
    private TrustedKeyManagerProperties properties;

    // Installs the log backend on every call and asks the default proxy search for a selector. It
    // returns null when there is no selector, when the list is empty or when the first proxy is
    // DIRECT. For example, a first HTTP proxy on port 3128 yields `HttpHost(host, 3128)`.
    private HttpHost getProxyHost(URI uri) {
        com.github.markusbernhardt.proxy.util.Logger.setBackend(new ProxyVoleLogger());
        final ProxySearch ps = ProxySearch.getDefaultProxySearch();
        final ProxySelector proxySelector = ps.getProxySelector();
        if (Objects.isNull(proxySelector)) {
            return null;
        }
        final List<Proxy> select = proxySelector.select(uri);
        if (select.iterator().hasNext()) {
            final Proxy proxy = select.iterator().next();
            if (!Proxy.Type.DIRECT.equals(proxy.type())) {
                // Only the first proxy in the list is used, and its address is read as an
                // `InetSocketAddress`.
                final String host = ((InetSocketAddress) proxy.address()).getHostName();
                final int port = ((InetSocketAddress) proxy.address()).getPort();
                return new HttpHost(host, port);
            }
        }
        return null;
    }

    public RestTemplate restTemplate() {
        // Without a key store, no client certificate is sent.
        return restTemplate(null);
    }

    public RestTemplate restTemplate(KeyStore keyStore) {
        KeyStore trustStore = null;
        // The trust store is loaded only when a path is configured; otherwise null goes to the
        // builder. A load failure is rethrown unchecked through `Throwables.propagate`.
        if (Objects.nonNull(properties.getTrustStorePath())) {
            try {
                trustStore = KeyStoreLoader.load(properties.getTrustStorePath(), properties.getTrustStorePassword());
            } catch (Exception e) {
                Throwables.propagate(e);
            }
        }

        URI uri;
        try {
            // A malformed base URL fails here, before any builder is created.
            uri = new URI(properties.getBaseUrl());
        } catch (URISyntaxException exception) {
            throw new RuntimeException("Invalid base URL", exception);
        }
        final RestTemplateBuilder restTemplateBuilder = new RestTemplateBuilder().enableSsl()
                .trustStore(trustStore);

        if (Objects.nonNull(keyStore)) {
            LOGGER.info("set keystore for certificate authentication");
            restTemplateBuilder.keyStore(keyStore);
        }

        final HttpHost proxyHost = getProxyHost(uri);
        if (Objects.nonNull(proxyHost)) {
            LOGGER.info("Using proxy {}:{}", proxyHost.getHostName(), proxyHost.getPort());
            restTemplateBuilder.proxyHost(proxyHost.getHostName()).proxyPort(proxyHost.getPort()).enableProxy();
        } else {
            LOGGER.info("No proxy, using direct connection");
        }
        return restTemplateBuilder.build();
    }

    public class ProxyVoleLogger implements com.github.markusbernhardt.proxy.util.Logger.LogBackEnd {

        @SuppressWarnings("PMD.VariableNamingConventions")
        @Override
        public void log(Class<?> clazz, com.github.markusbernhardt.proxy.util.Logger.LogLevel loglevel, String msg,
                Object... params) {
            // Every level is logged at info, and `MessageFormat` fills the `{0}`-style
            // placeholders from `params`.
            LOGGER.info(clazz.getName() + " - " + MessageFormat.format(msg, params));
        }

        @Override
        public boolean isLogginEnabled(com.github.markusbernhardt.proxy.util.Logger.LogLevel logLevel) {
            // Returning true for every level leaves the filtering to the slf4j logger's own
            // configuration.
            return true;
        }
    }
}
