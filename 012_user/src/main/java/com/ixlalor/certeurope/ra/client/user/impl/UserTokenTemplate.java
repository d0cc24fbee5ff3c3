/*
 * Sends authenticated REST calls for the logged-in user's token: reading it, changing its status
 * with a JSON PATCH, and fetching its administrative secrets. Every request goes through an
 * addUserAuthToken overload that puts the stored access token in the X-Auth-Token header. Because
 * of that, setUserAuthToken must be called before any other operation; until then the stored token
 * is null and building a request throws NullPointerException.
 */
package com.ixlalor.certeurope.ra.client.user.impl;

import com.google.common.base.Preconditions;
import com.ixlalor.certeurope.ra.api.common.impl.TemplateBase;
import com.ixlalor.certeurope.ra.api.common.model.AdminSecretInfo;
import com.ixlalor.certeurope.ra.api.common.model.TokenStatus;
import com.ixlalor.certeurope.ra.client.user.IUserTokenOperations;
import com.ixlalor.certeurope.ra.client.user.model.UserAuthToken;
import com.ixlalor.certeurope.ra.client.user.model.UserToken;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.springframework.http.MediaType;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

/**
 * Base implementation of the User token operations
 */
public class UserTokenTemplate extends TemplateBase implements IUserTokenOperations {

    private final String ACCESS_TOKEN_HEADER_NAME = "X-Auth-Token";
    // URI of user token resource
    private final URI resourceUri;
    // User access token sent with every request
    private UserAuthToken userAuthToken;

    /**
     * @param baseUrl Base API URL
     * @param resourceSubPath User token resource URI
     * @param restTemplate REST operations template
     */
    public UserTokenTemplate(final String baseUrl, final String resourceSubPath, final RestTemplate restTemplate) {
        super(baseUrl, resourceSubPath, restTemplate);
        // The token resource is the inherited collection URI itself, so every read and status
        // update targets this one address.
        resourceUri = collectionUri;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.ixlalor.certeurope.ra.client.user.IUserTokenOperations#setUserAuthToken(com.ixlalor.
     * certeurope.ra.client.user.model.UserAuthToken)
     */
    @Override
    public void setUserAuthToken(final UserAuthToken accessToken) {
        // Null is rejected with IllegalArgumentException, so once a token is set the header
        // overloads can always dereference it.
        Preconditions.checkArgument(accessToken != null);
        // Replaces any earlier token; every later request sends the new value.
        this.userAuthToken = accessToken;
    }

    /*
     * (non-Javadoc)
     * @see com.ixlalor.certeurope.ra.client.user.IUserTokenOperations#getToken()
     */
    @Override
    public UserToken getToken() {
        final RequestEntity<Void> requestEntity = addUserAuthToken(RequestEntity.get(resourceUri)).build();
        final ResponseEntity<UserToken> responseEntity = restTemplate.exchange(requestEntity, UserToken.class);
        // Returns the deserialized body, which can be null if the response carries none.
        return responseEntity.getBody();
    }

    /**
     * Add access token header to a request builder
     * 
     * @param builder request builder
     * @return builder
     */
    private RequestEntity.HeadersBuilder<?> addUserAuthToken(final RequestEntity.HeadersBuilder<?> builder) {
        // Used for GET requests; returns the same builder so build() can follow.
        return builder.header(ACCESS_TOKEN_HEADER_NAME, userAuthToken.getAuthToken());
    }

    /**
     * Add access token header to a body request builder
     * 
     * @param builder body request builder
     * @return builder
     */
    private RequestEntity.BodyBuilder addUserAuthToken(final RequestEntity.BodyBuilder builder) {
        // This separate overload keeps the BodyBuilder type, so the caller can still call body()
        // after the header is added; the HeadersBuilder overload would lose that.
        return builder.header(ACCESS_TOKEN_HEADER_NAME, userAuthToken.getAuthToken());
    }

    /*
     * (non-Javadoc)
     * @see com.ixlalor.certeurope.ra.client.user.IUserTokenOperations#updateTokenStatus(com.ixlalor.certeurope.ra.api.common.model.TokenStatus)
     */
    @Override
    public void updateTokenStatus(final TokenStatus status) {
        Preconditions.checkArgument(status != null);
        final Map<String, String> request = new HashMap<String, String>();
        // Sends the enum constant's name(), not its toString(), as the only field of the JSON
        // object, giving {"status": "<constant name>"}.
        request.put("status", status.name());
        final RequestEntity<Map<String, String>> requestEntity = addUserAuthToken(
                RequestEntity.patch(resourceUri).contentType(MediaType.APPLICATION_JSON)).body(request);
        // The response body is discarded; the method only sends the change.
        restTemplate.exchange(requestEntity, Void.class);
    }

    /*
     * (non-Javadoc)
     * @see com.ixlalor.certeurope.ra.client.user.IUserTokenOperations#getTokenAdminSecrets(com.ixlalor.certeurope.ra.client.user.model.UserToken)
     */
    @Override
    public AdminSecretInfo getTokenAdminSecrets(final UserToken token) {
        Preconditions.checkArgument(token != null);
        // The secrets address comes from the given token rather than from resourceUri, and is
        // passed through buildFullUri before the GET is built.
        final RequestEntity<Void> requestEntity = addUserAuthToken(
                RequestEntity.get(buildFullUri(token.getAdminSecretsUri()))).build();
        final ResponseEntity<AdminSecretInfo> responseEntity = restTemplate.exchange(requestEntity,
                AdminSecretInfo.class);
        return responseEntity.getBody();
    }
}
