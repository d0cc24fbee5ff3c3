/*
 * Checks the client-version check against a MockRestServiceServer bound to a RestTemplate built as
 * the application builds it. Every test starts with the root-document GET set up in root(), which
 * advertises the client-configurations link. The version is then fetched as a sub-path of that
 * link. verify() fails the test if any expected request was never made.
 */
package com.ixlalor.certeurope.ra.api.common.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.method;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withServerError;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

import com.ixlalor.certeurope.ra.api.common.IClientConfigurationOperations;
import com.ixlalor.certeurope.ra.api.common.UnReachableToolsApiException;

import java.util.Optional;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.web.client.RestTemplate;

/**
 * The client version check as the application builds it, against a mock RA server.
 */
class StdRaToolsTest {

    private static final String BASE_URL = "https://localhost:8443/";
    private static final String CONFIGURATION_URL = "https://localhost:8443/tools/client-configurations/1.2.0";
    private static final MediaType BASIC = MediaType.parseMediaType("application/vnd.ixlalor.api.basic+json");

    /**
     * The mock server replaces this template's request factory, so every call through it is
     * answered by the expectations below instead of the network.
     */
    private final RestTemplate restTemplate = new RestTemplateBuilder().enableSsl().trustStore(null).build();
    private final MockRestServiceServer server = MockRestServiceServer.bindTo(restTemplate).build();

    @BeforeEach
    void root() {
        // Registered before each test's own expectation. By default the mock server expects
        // requests in registration order, so the root must be read first.
        server.expect(requestTo(BASE_URL)).andExpect(method(HttpMethod.GET)).andRespond(withSuccess(
                "{\"@otpRequest\":\"/user/otp-request\",\"@clientConfigurations\":\"/tools/client-configurations\"}",
                BASIC));
    }

    @AfterEach
    void verify() {
        server.verify();
    }

    @Test
    void deprecatedVersionIsReportedWithItsUpdate() {
        server.expect(requestTo(CONFIGURATION_URL)).andExpect(method(HttpMethod.GET))
                .andRespond(withSuccess("{\"status\":\"DEPRECATED\",\"updateVersion\":\"1.3.0\","
                        + "\"updateUrl\":\"https://localhost:8443/downloads/tkm-1.3.0.msi\"}", BASIC));

        // the application sends its version without the qualifier
        final IClientConfigurationOperations operations = new StdRaTools(BASE_URL, restTemplate,
                "1.2.0-SNAPSHOT".split("-")[0]).getClientConfigurationOperations();

        // The DEPRECATED status is reported as deprecated, and both update fields come back as
        // present Optionals.
        assertTrue(operations.isDeprecated());
        assertEquals(Optional.of("1.3.0"), operations.getNewVersion());
        assertEquals(Optional.of("https://localhost:8443/downloads/tkm-1.3.0.msi"), operations.getDownloadURL());
    }

    @Test
    void serverErrorMakesTheToolsApiUnreachable() {
        server.expect(requestTo(CONFIGURATION_URL)).andExpect(method(HttpMethod.GET)).andRespond(withServerError());

        // The constructor itself reads the root and the configuration, so the 500 response
        // surfaces from new StdRaTools as UnReachableToolsApiException.
        assertThrows(UnReachableToolsApiException.class, () -> new StdRaTools(BASE_URL, restTemplate, "1.2.0"));
    }
}
