/*
 * Starts the RA stub once, telling it that 0.9.0 is deprecated and 1.0.0 is the update, and gives
 * each test a fresh Spring context built with its own tkm.version. Each test checks what
 * checkVersion does: 1.0.0 passes, 0.9.0-SNAPSHOT throws InvalidVersionException carrying the
 * update version and download URL, and "unknown" throws UnReachableToolsApiException. Program sets
 * its properties before creating the context, and closeContext closes that context after each
 * test.
 */
package com.ixlalor.certeurope.trustedkeymanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ixlalor.certeurope.framework.client.utils.exception.InvalidVersionException;
import com.ixlalor.certeurope.ra.api.common.UnReachableToolsApiException;
import com.ixlalor.certeurope.ra.client.user.impl.RaUserTemplate;
import com.ixlalor.certeurope.trustedkeymanager.configuration.SpringApplicationConfig;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import stubs.ra.RaServer;

/**
 * The program's start against the RA stand-in (started here, on free ports, over the card script's stubs/work/):
 * connection to the RA and version check, through the program's Spring context and settings.
 */
@Tag("card")
class RaStartTest {

    private static RaServer ra;
    private Program program;

    /** The program with its Spring context, without its window. */
    private static class Program extends TrustedKeyManager {
        Program(String version) {
            // ra must already be started, because the URL takes the port that the stub picked when
            // it was given port 0.
            System.setProperty("tkm.server.url", "https://localhost:" + ra.getPort());
            System.setProperty("tkm.version", version);
            applicationContext = new AnnotationConfigApplicationContext(SpringApplicationConfig.class);
        }

        RaUserTemplate connect() {
            initConnection();
            return applicationContext.getBean(RaUserTemplate.class);
        }

        void close() {
            applicationContext.close();
        }
    }

    @BeforeAll
    static void startRa() throws Exception {
        ra = RaServer.start("--port", "0", "--crl-port", "0", "--deprecated", "0.9.0", "--update-version", "1.0.0");
    }

    @Test
    void startConnectsToTheRaAndFindsTheVersionUpToDate() {
        program = new Program("1.0.0");
        // connect runs initConnection before fetching the template, so the links are read only
        // after the connection step.
        assertEquals("/user/token", program.connect().getUserResourceLinks().getUserTokenUri());
        // Passing here means checkVersion returns without throwing.
        program.checkVersion();
    }

    @Test
    void deprecatedVersionAsksToInstallTheNewOne() {
        program = new Program("0.9.0-SNAPSHOT");
        // The -SNAPSHOT suffix does not stop this version from counting as the deprecated 0.9.0.
        InvalidVersionException error = assertThrows(InvalidVersionException.class, program::checkVersion);
        assertEquals("version.deprecated", error.getMessage());
        assertEquals("1.0.0", error.getValidVersion());
        assertEquals("https://localhost:" + ra.getPort() + "/downloads/", error.getDownloadUrl());
    }

    @Test
    void failingClientConfigurationCallMakesTheVersionUncheckable() {
        program = new Program("unknown");
        assertEquals("version.uncheckable",
                assertThrows(UnReachableToolsApiException.class, program::checkVersion).getMessage());
    }

    @AfterEach
    void closeContext() {
        program.close();
    }

    @AfterAll
    static void stopRa() {
        // Each Program overwrites both properties, so they are cleared only here, after the last
        // test.
        ra.stop();
        System.clearProperty("tkm.server.url");
        System.clearProperty("tkm.version");
    }
}
