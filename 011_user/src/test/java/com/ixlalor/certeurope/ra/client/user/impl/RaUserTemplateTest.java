/*
 * Drives the RA user client against a MockRestServiceServer, one workflow per test. init()
 * registers the root-document response and builds the client. Each test then calls raUser.init()
 * to read the links, registers its own calls in the order it makes them, and runs them. The
 * resource URIs come from the root or from a UserToken. Authenticated calls need a user auth token
 * handed over first, either through the OTP exchange or through logIn. verify() fails any test
 * that skipped an expected request.
 */
package com.ixlalor.certeurope.ra.client.user.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.content;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.header;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.headerDoesNotExist;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.jsonPath;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.method;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withNoContent;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

import com.ixlalor.certeurope.ra.api.common.impl.RestTemplateBuilder;
import com.ixlalor.certeurope.ra.api.common.model.BasicTokenRequest;
import com.ixlalor.certeurope.ra.api.common.model.TokenStatus;
import com.ixlalor.certeurope.ra.client.user.model.ContactInfo;
import com.ixlalor.certeurope.ra.client.user.model.Document;
import com.ixlalor.certeurope.ra.client.user.model.RenewRequest;
import com.ixlalor.certeurope.ra.client.user.model.UserAuthToken;
import com.ixlalor.certeurope.ra.client.user.model.UserResourceLinks;
import com.ixlalor.certeurope.ra.client.user.model.UserToken;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.web.client.RestTemplate;

/**
 * The RA user client as the application builds it, against a mock RA server.
 */
class RaUserTemplateTest {

    private static final String BASE_URL = "https://localhost:8443/";
    private static final MediaType BASIC = MediaType.parseMediaType("application/vnd.ixlalor.api.basic+json");
    /**
     * Root document whose "@"-prefixed properties are the resource links that raUser.init() reads
     * into UserResourceLinks.
     */
    private static final String ROOT = "{\"@otpRequest\":\"/user/otp-request\",\"@authorize\":\"/user/authorize\","
            + "\"@token\":\"/user/token\",\"@tokenRequests\":\"/user/token-requests\",\"@documents\":\"/user/documents\","
            + "\"@clientConfigurations\":\"/tools/client-configurations\"}";
    /**
     * A token as the server sends it: plain fields, a nested contact, "@" links to its
     * sub-resources and an embedded "$vendorProfile" object.
     */
    private static final String TOKEN = "{\"sn\":\"SN0001\",\"status\":\"ISSUED\",\"uuid\":\"uuid-1\","
            + "\"contactInfo\":{\"contact\":\"holder@example.com\",\"contactType\":\"email\"},"
            + "\"@adminSecrets\":\"/user/token/admin-secrets\",\"@renewable\":\"/user/token/renewable\","
            + "\"@tokenRequest\":\"/user/token-requests/41\",\"$vendorProfile\":{\"name\":\"IDPrime MD840\"}}";

    private MockRestServiceServer server;
    private RaUserTemplate raUser;

    @BeforeEach
    void init() {
        // built as the application's RestTemplateConfiguration builds it (no trust store set); init() reads the root
        final RestTemplate restTemplate = new RestTemplateBuilder().enableSsl().trustStore(null).build();
        server = MockRestServiceServer.bindTo(restTemplate).build();
        server.expect(requestTo(BASE_URL)).andExpect(method(HttpMethod.GET)).andRespond(withSuccess(ROOT, BASIC));
        // Only the root expectation is registered at this point, so every test must call
        // raUser.init() or verify() fails.
        raUser = new RaUserTemplate(restTemplate, BASE_URL);
    }

    @AfterEach
    void verify() {
        server.verify();
    }

    private static String url(final String path) {
        return "https://localhost:8443" + path;
    }

    /**
     * Only the three link URIs the tests follow are set; the token carries no serial or status.
     */
    private static UserToken token() {
        final UserToken token = new UserToken();
        token.setAdminSecretsUri("/user/token/admin-secrets");
        token.setRenewableUri("/user/token/renewable");
        token.setTokenRequestUri("/user/token-requests/41");
        return token;
    }

    /**
     * Gives the client an access token directly, skipping the OTP exchange, for tests that only
     * need the X-Auth-Token header to be sent.
     */
    private void logIn(final String authToken) {
        final UserAuthToken userAuthToken = new UserAuthToken();
        userAuthToken.setAuthToken(authToken);
        raUser.setUserAccessToken(userAuthToken);
    }

    @Test
    void linksAreDiscoveredFromTheRoot() {
        raUser.init();
        final UserResourceLinks links = raUser.getUserResourceLinks();
        assertEquals("/user/otp-request", links.getOtpRequestUri());
        assertEquals("/user/authorize", links.getAuthorizeUri());
        assertEquals("/user/token", links.getUserTokenUri());
        assertEquals("/user/token-requests", links.getTokenRequestsUri());
        assertEquals("/user/documents", links.getDocumentsUri());
    }

    @Test
    void otpIsRequestedThenSubmittedAndTheTokenReadWithTheAuthToken() {
        // The OTP request carries the serial and UUID in its JSON body.
        server.expect(requestTo(url("/user/otp-request"))).andExpect(method(HttpMethod.POST))
                .andExpect(jsonPath("$.tokenSn").value("SN0001")).andExpect(jsonPath("$.tokenUuid").value("uuid-1"))
                .andRespond(withSuccess("{\"contact\":\"holder@example.com\",\"contactType\":\"email\"}", BASIC));
        // The OTP submission sends serial and OTP as headers, not in a body.
        server.expect(requestTo(url("/user/authorize"))).andExpect(method(HttpMethod.POST))
                .andExpect(header("X-Auth-TokenSN", "SN0001")).andExpect(header("X-Auth-OTP", "123456"))
                .andRespond(withSuccess("{\"authToken\":\"auth-1\"}", BASIC));
        // Reading the token requires the auth token returned by the authorize call.
        server.expect(requestTo(url("/user/token"))).andExpect(method(HttpMethod.GET))
                .andExpect(header("X-Auth-Token", "auth-1")).andRespond(withSuccess(TOKEN, BASIC));

        raUser.init();
        final ContactInfo contact = raUser.getUserOtpRequestOperations().requestOtp("SN0001", "uuid-1");
        final UserAuthToken authToken = raUser.getUserAuthorizationOperations().submitOtp("SN0001", "123456");
        // The token operations get the auth token explicitly. Without this step the X-Auth-Token
        // header expected on "/user/token" is not sent and the request does not match.
        raUser.getUserTokenOperations().setUserAuthToken(authToken);
        final UserToken token = raUser.getUserTokenOperations().getToken();

        assertEquals("email", contact.getContactType());
        // The status string "ISSUED" is read into the TokenStatus enum, and the nested contact and
        // "@adminSecrets" link are mapped onto the token.
        assertEquals(TokenStatus.ISSUED, token.getStatus());
        assertEquals("holder@example.com", token.getContactInfo().getContact());
        assertEquals("/user/token/admin-secrets", token.getAdminSecretsUri());
    }

    @Test
    void adminSecretsAreReadWithTheAuthToken() {
        // Admin secrets are read only with the auth token header; the values are compared as
        // opaque strings.
        server.expect(requestTo(url("/user/token/admin-secrets"))).andExpect(method(HttpMethod.GET))
                .andExpect(header("X-Auth-Token", "auth-1"))
                .andRespond(withSuccess("{\"sopin\":\"3132333435363738\",\"signpuk\":\"87654321\"}", BASIC));
        raUser.init();
        logIn("auth-1");

        assertEquals("3132333435363738", raUser.getUserTokenOperations().getTokenAdminSecrets(token()).getSopin());
    }

    @Test
    void renewableStatusIsReadWithoutAuthToken() {
        // The renewable status must be read with no X-Auth-Token header, and this test never logs
        // in.
        server.expect(requestTo(url("/user/token/renewable"))).andExpect(method(HttpMethod.GET))
                .andExpect(headerDoesNotExist("X-Auth-Token"))
                .andRespond(withSuccess("{\"status\":\"RENEW_TO_SIGN\"}", BASIC));

        raUser.init();
        assertEquals("RENEW_TO_SIGN", raUser.getUserTokenOperations().getRenewableStatus(token()).getStatus());
    }

    @Test
    void renewRequestIsPostedPlainInTheFullSubset() {
        // The former request is read through the token's "@tokenRequest" link; its id, holder and
        // company feed the renewal.
        server.expect(requestTo(url("/user/token-requests/41"))).andExpect(method(HttpMethod.GET))
                .andRespond(withSuccess("{\"id\":\"41\",\"status\":\"CLOSED\",\"holderInfo\":{\"firstname\":\"Anne\","
                        + "\"lastname\":\"Martin\"},\"companyInfo\":{\"name\":\"ACME\",\"siren\":\"732829320\"}}", BASIC));
        // The renewal is posted in the full media type as a plain object with the former id as
        // parentId. The "value" check fails if it arrives wrapped. The bare number 42 in the
        // response is the new request's id.
        server.expect(requestTo(url("/user/token-requests"))).andExpect(method(HttpMethod.POST))
                .andExpect(content().contentType("application/vnd.ixlalor.api.full+json"))
                .andExpect(jsonPath("$.parentId").value("41")).andExpect(jsonPath("$.holderInfo.lastname").value("Martin"))
                .andExpect(jsonPath("$.companyInfo.siren").value("732829320"))
                .andExpect(jsonPath("$.value").doesNotExist())
                .andRespond(withSuccess("42", MediaType.APPLICATION_JSON));

        raUser.init();
        final BasicTokenRequest former = raUser.getTokenRequestOperations().getTokenRequest(token());
        final RenewRequest renewRequest = new RenewRequest();
        renewRequest.setHolderInfo(former.getHolderInfo());
        renewRequest.setCompanyInfo(former.getCompanyInfo());
        renewRequest.setParentId(former.getId());

        assertEquals(42, raUser.getTokenRequestOperations().addRenewRequest(renewRequest));
    }

    @Test
    void documentsAreListedDownloadedAndTheSignedOneUploaded() {
        final byte[] pdf = "%PDF-1.7 contract".getBytes();
        final byte[] signed = "%PDF-1.7 signed contract".getBytes();
        server.expect(requestTo(url("/user/documents"))).andExpect(method(HttpMethod.GET))
                .andRespond(withSuccess("{\"collection\":[{\"name\":\"contract.pdf\",\"uri\":\"/user/documents/7\","
                        + "\"profileType\":\"RENEW\"}]}", BASIC));
        // The document itself is downloaded as raw bytes, so the client must ask for octet-stream
        // rather than the JSON media type.
        server.expect(requestTo(url("/user/documents/7"))).andExpect(method(HttpMethod.GET))
                .andExpect(header("Accept", MediaType.APPLICATION_OCTET_STREAM_VALUE))
                .andRespond(withSuccess(pdf, MediaType.APPLICATION_OCTET_STREAM));
        // The signed document is posted as raw bytes to a path under the documents link built from
        // the profile type: "RENEW" becomes "/user/documents/renew".
        server.expect(requestTo(url("/user/documents/renew"))).andExpect(method(HttpMethod.POST))
                .andExpect(content().contentType(MediaType.APPLICATION_OCTET_STREAM)).andExpect(content().bytes(signed))
                .andRespond(withNoContent());

        raUser.init();
        // The list arrives as a "collection" array; the single entry gives the profile type and
        // the URI used for the download.
        final Document document = raUser.getDocumentOperations().getDocuments().getCollection().iterator().next();
        assertEquals("RENEW", document.getProfileType());
        assertArrayEquals(pdf, raUser.getDocumentOperations().getDocument(document.getUri()));
        raUser.getDocumentOperations().sendSignedDocument("RENEW", signed);
    }
}
