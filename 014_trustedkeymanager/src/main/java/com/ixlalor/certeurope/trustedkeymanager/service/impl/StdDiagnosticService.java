/*
 * Supplies the Trusted Key Manager details for a diagnostic dump built on BaseDiagnosticService:
 * three injected configuration values as a property map, a fixed log path, the application name,
 * and two status lines read from the delegate.
 */
package com.ixlalor.certeurope.trustedkeymanager.service.impl;

import com.google.common.collect.ImmutableMap;
import com.ixlalor.certeurope.framework.client.service.BaseDiagnosticService;
import com.ixlalor.certeurope.trustedkeymanager.TrustedKeyManagerDelegate;

import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class StdDiagnosticService extends BaseDiagnosticService<TrustedKeyManagerDelegate> {
    @Value("${tkm.server.url}")
    String baseUrl;

    @Value("${tkm.trustStorePath}")
    String trustStorePath;

    @Value("${tkm.version}")
    String version;

    /**
     * The second key is "tkm.trustStoreFile" even though its value comes from the
     * tkm.trustStorePath property; Guava's ImmutableMap.of throws NullPointerException if any of
     * the three injected values is null.
     */
    protected Map<String, String> getPropertiesToDump() {
        return ImmutableMap.of("tkm.server.url", baseUrl, "tkm.trustStoreFile", trustStorePath, "tkm.version", version);
    }

    protected String getLogPath() {
        return "/ExampleVendor/TrustedKeyManager/logs/tkm.log";
    }

    protected String getAppName() {
        return "Trusted Key Manager";
    }

    @Override
    protected void dumpAppData(StringBuilder sb, TrustedKeyManagerDelegate delegate) {
        // Each flag is appended as "true" or "false", one per line.
        sb.append("Connection to server available ? ").append(delegate.isInitialized()).append("\n")
                .append("Up to date ? ").append(delegate.isUpToDate()).append("\n");
    }
}
