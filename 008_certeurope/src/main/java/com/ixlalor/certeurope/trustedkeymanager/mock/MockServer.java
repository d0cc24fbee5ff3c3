/*
 * Scripts a Spring MockRestServiceServer bound to the given RestTemplate so that the client's
 * calls to a user API are answered from classpath JSON files next to this class instead of a live
 * server. When the mock flag is set, the constructor registers six expectations in sequence: API
 * root, OTP request, OTP submission, token fetch, admin secrets and token status update. The
 * default server checks requests in the order they were registered. Each expectation builds its
 * URL from the shared baseUrl field, and RegexMatcher lets the OTP expectation accept a variable
 * path segment.
 */
package com.ixlalor.certeurope.trustedkeymanager.mock;

import java.util.regex.Pattern;

import org.hamcrest.BaseMatcher;
import org.hamcrest.Description;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.test.web.client.match.MockRestRequestMatchers;
import org.springframework.test.web.client.response.MockRestResponseCreators;
import org.springframework.web.client.RestTemplate;

public class MockServer {

    private String baseUrl;

    /**
     * Only assigned when the constructor's flag is true, so the public mock methods must not be
     * called on an instance built with the flag false.
     */
    MockRestServiceServer mockServer;

    protected MediaType ixlalorBasicMediaType;

    public MockServer(RestTemplate restTemplate, String baseUrl, boolean userMock) {
        this.baseUrl = baseUrl;
        if (userMock) {
            // Yields application/vnd.acmevendor.api.basic+json, sent as the Content-Type of every
            // fixture response.
            ixlalorBasicMediaType = new MediaType("application", String.format("vnd.acmevendor.api.%s+json", "basic"));
            mockServer = MockRestServiceServer.createServer(restTemplate);

            // Matches the bare baseUrl exactly, with no path appended.
            mockServer.expect(MockRestRequestMatchers.requestTo(baseUrl)).andExpect(MockRestRequestMatchers.method(HttpMethod.GET))
                    .andRespond(MockRestResponseCreators.withSuccess(new ClassPathResource("/api-root.json", this.getClass()), ixlalorBasicMediaType));

            mockRequestOtp();
            mockSubmitOtp();
            mockGetToken();
            mockGetTokenAdminSecrets();
            mockUpdateTokenStatus();
        }
    }

    /** Mocks the OTP request call. */
    public void mockRequestOtp() {
        Pattern pattern = Pattern.compile(baseUrl + "/user/otp-request/[a-z0-9]{16}", Pattern.CASE_INSENSITIVE);
        RegexMatcher matcher = new RegexMatcher(pattern);
        mockServer.expect(MockRestRequestMatchers.requestTo(matcher)).andExpect(MockRestRequestMatchers.method(HttpMethod.POST))
                .andRespond(MockRestResponseCreators.withSuccess(new ClassPathResource("/otp-request.json", this.getClass()), ixlalorBasicMediaType));
    }

    /** Mocks the OTP submission call. */
    public void mockSubmitOtp() {
        mockServer.expect(MockRestRequestMatchers.requestTo(baseUrl + "/user/authorize")).andExpect(MockRestRequestMatchers.method(HttpMethod.POST))
                .andRespond(MockRestResponseCreators.withSuccess(new ClassPathResource("/authorize.json", this.getClass()), ixlalorBasicMediaType));
    }

    private final String ACCESS_TOKEN_HEADER_NAME = "X-ACCESS-TOKEN";

    /** Mocks the token retrieval call. */
    public void mockGetToken() {
        mockServer.expect(MockRestRequestMatchers.requestTo(baseUrl + "/user/token")).andExpect(MockRestRequestMatchers.method(HttpMethod.GET))
                .andRespond(MockRestResponseCreators.withSuccess(new ClassPathResource("/token.json", this.getClass()), ixlalorBasicMediaType));
    }

    /** Mocks the token status update call. */
    public void mockUpdateTokenStatus() {
        // Needs a JSON content type and exactly this body byte for byte, and answers 204 with no
        // body.
        mockServer.expect(MockRestRequestMatchers.requestTo(baseUrl + "/user/token")).andExpect(MockRestRequestMatchers.method(HttpMethod.PATCH))
                .andExpect(MockRestRequestMatchers.content().contentType(MediaType.APPLICATION_JSON))
                .andExpect(MockRestRequestMatchers.content().string("{\"status\":\"ACTIVATED\"}")).andRespond(MockRestResponseCreators.withNoContent());
    }

    /** Mocks the token admin secrets retrieval call. */
    public void mockGetTokenAdminSecrets() {
        mockServer.expect(MockRestRequestMatchers.requestTo(baseUrl + "/user/token/admin-secrets"))
                .andExpect(MockRestRequestMatchers.method(HttpMethod.GET))
                .andRespond(MockRestResponseCreators.withSuccess(new ClassPathResource("/token-admin-secrets.json", this.getClass()), ixlalorBasicMediaType));
    }

    /**
     * Hamcrest matcher that accepts a request URL string only when the whole string fits the
     * pattern.
     */
    public static class RegexMatcher extends BaseMatcher {

        private final Pattern regex;

        public RegexMatcher(Pattern regex) {
            this.regex = regex;
        }

        @Override
        public boolean matches(Object o) {
            // The argument is cast to String, so any other type throws ClassCastException instead
            // of failing the match.
            return regex.matcher((String) o).matches();
        }

        @Override
        public void describeTo(Description description) {
            description.appendText("matches regex=" + regex);
        }

        public static RegexMatcher matches(Pattern regex) {
            return new RegexMatcher(regex);
        }
    }

}
