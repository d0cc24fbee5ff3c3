/*
 * Fills in the diagnostic hooks of BaseDiagnosticService for this application. It supplies three
 * Spring-injected configuration values, a fixed log path and a display name, and writes two status
 * lines read from the delegate.
 */
package com.ixlalor.certeurope.trustedkeymanager.service;

import com.google.common.collect.ImmutableMap;
import com.ixlalor.certeurope.framework.client.service.BaseDiagnosticService;
import com.ixlalor.certeurope.trustedkeymanager.ITrustedKeyManagerDelegate;

import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class DiagnosticService extends BaseDiagnosticService<ITrustedKeyManagerDelegate> {
    @Value("${tkm.server.url}")
    String baseUrl;

    @Value("${tkm.trustStoreFile}")
    String trustStoreFile;

    @Value("${tkm.version}")
    String version;

    @Override
    protected Map<String, String> getPropertiesToDump() {
        // ImmutableMap.of throws NullPointerException on a null value, so all three injected
        // fields must be set. The keys repeat the property names, so dumped entries match the
        // configuration.
        return ImmutableMap.of(
                        "tkm.server.url", baseUrl,
                        "tkm.trustStoreFile", trustStoreFile,
                        "tkm.version", version);
    }

    @Override
    protected String getLogPath() {
        return "/Ixlalor/TrustedKeyManager/logs/tkm.log";
    }

    @Override
    protected String getAppName() {
        return "Trusted Key Manager";
    }

    @Override
    protected void dumpAppData(StringBuilder sb, ITrustedKeyManagerDelegate delegate) {
        // Each status is written as label, value and newline, for example "Up to date ? true".
        sb.append("Connection to server available ? ").append(delegate.isInitialized()).append("\n");
        sb.append("Up to date ? ").append(delegate.isUpToDate()).append("\n");
    }
}
