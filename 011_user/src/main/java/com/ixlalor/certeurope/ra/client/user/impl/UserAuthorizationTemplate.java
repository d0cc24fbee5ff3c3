/*
 * Exchanges a token serial number and a one-time password for a UserAuthToken. Both values travel
 * as request headers on a POST with no body to the authorization resource, and the token is read
 * from the response body.
 */
package com.ixlalor.certeurope.ra.client.user.impl;

import static com.google.common.base.Preconditions.checkArgument;

import com.ixlalor.certeurope.ra.api.common.impl.TemplateBase;
import com.ixlalor.certeurope.ra.client.user.IUserAuthorizationOperations;
import com.ixlalor.certeurope.ra.client.user.model.UserAuthToken;

import java.net.URI;
import java.util.Map;

import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

/**
 * RaUser REST API implementation for managing user's authorization object to get the {@link UserAuthToken} allowing it
 * to use the SignWeb management and access SignCenter REST APIs.
 *
 */
public class UserAuthorizationTemplate extends TemplateBase implements IUserAuthorizationOperations {

    private final URI resourceUri;

    /**
     * Header names under which the serial number and the OTP are sent; the request carries no
     * other credentials.
     */
    private static final String AUTH_TOKEN_SN_HEADER_NAME = "X-Auth-TokenSN";
    private static final String AUTH_OTP_HEADER_NAME = "X-Auth-OTP";

    public UserAuthorizationTemplate(final String baseUrl, final String resourcePath, final RestTemplate restTemplate) {
        super(baseUrl, resourcePath, restTemplate);
        this.resourceUri = this.collectionUri;
    }

    @Override
    public UserAuthToken submitOtp(final String tokenSn, final String otp) {
        checkArgument(tokenSn != null);
        checkArgument(otp != null);
        // body(null) gives an empty POST whose only payload is the two headers, so tokenSn "123"
        // and otp "456" are sent as X-Auth-TokenSN: 123 and X-Auth-OTP: 456.
        final RequestEntity<Map<String, String>> requestEntity = RequestEntity.post(resourceUri)
                .header(UserAuthorizationTemplate.AUTH_TOKEN_SN_HEADER_NAME, tokenSn)
                .header(UserAuthorizationTemplate.AUTH_OTP_HEADER_NAME, otp).body(null);
        final ResponseEntity<UserAuthToken> exchange = restTemplate.exchange(requestEntity, UserAuthToken.class);
        // Returns null if the server replies without a body.
        return exchange.getBody();
    }

}
