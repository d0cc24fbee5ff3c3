/*
 * Writes an empty JKS trust store under target/mock-test, sets the properties that point the
 * program's Spring configuration at it and turn on the RA mock, then builds the context. It then
 * drives the RA service through requestAuth, auth, getUserToken, getTokenSecrets and commit in
 * that order, checking the mock's fixed answers. The properties are set before the context is
 * created and are cleared after each test, so other tests in the same JVM do not see the mock.
 */
package com.ixlalor.certeurope.trustedkeymanager;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixlalor.certeurope.ra.client.user.IRaUser;
import com.ixlalor.certeurope.ra.client.user.model.UserToken;
import com.ixlalor.certeurope.trustedkeymanager.configuration.SpringApplicationConfig;
import com.ixlalor.certeurope.trustedkeymanager.service.RAService;
import com.ixlalor.certeurope.trustedkeymanager.service.impl.StdRAServerService;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The program's RA mock (tkm.server.mock=true) answers the MD840 activation's RA calls, in their order, with no RA.
 */
class MockRaTest {

    @Test
    void mockAnswersTheActivationCallsInOrder() throws Exception {
        Path trustStore = Path.of("target", "mock-test", "ra-truststore.jks");
        Files.createDirectories(trustStore.getParent());
        KeyStore store = KeyStore.getInstance("JKS");
        // Loading with a null stream gives an empty key store, so the file written below holds no
        // certificates.
        store.load(null, null);
        try (OutputStream out = Files.newOutputStream(trustStore)) {
            store.store(out, "changeit".toCharArray());
        }
        System.setProperty("tkm.trustStorePath", trustStore.toString());
        System.setProperty("tkm.server.mock", "true");
        // No server needs to listen at this URL, as the mock answers in place of the RA.
        System.setProperty("tkm.server.url", "https://localhost:8443");
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(
                SpringApplicationConfig.class)) {
            context.getBean("raUserTemplate", IRaUser.class).init();
            RAService ra = context.getBean(StdRAServerService.class);

            assertEquals("email", ra.requestAuth("MOCK0000000001", "00000000-0000-4000-8000-000000000001")
                    .getContactType());
            ra.auth("MOCK0000000001", "123456");
            UserToken token = ra.getUserToken();
            assertEquals("MOCK0000000001", token.getSn());
            assertEquals("3132333435363738", ra.getTokenSecrets(token).getSopin());
            ra.commit();
        }
    }

    @AfterEach
    void clearSettings() {
        System.clearProperty("tkm.trustStorePath");
        System.clearProperty("tkm.server.mock");
        System.clearProperty("tkm.server.url");
    }
}
