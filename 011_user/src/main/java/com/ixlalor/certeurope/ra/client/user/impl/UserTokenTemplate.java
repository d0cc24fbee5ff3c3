/*
 * Sends the user's token requests to a REST resource through a RestTemplate. The constructor fixes
 * the resource URI, and each operation builds a Spring RequestEntity against it or against a URI
 * carried by a UserToken. Calls that attach the X-Auth-Token header read the UserAuthToken stored
 * by setUserAuthToken. getTokenAdminSecrets needs that token set first, while getToken and
 * updateTokenStatus fall back to unauthenticated requests when it is absent.
 */
package com.ixlalor.certeurope.ra.client.user.impl;

import static com.google.common.base.Preconditions.checkArgument;

import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.ixlalor.certeurope.ra.api.common.impl.TemplateBase;
import com.ixlalor.certeurope.ra.api.common.model.AdminSecretInfo;
import com.ixlalor.certeurope.ra.api.common.model.TokenStatus;
import com.ixlalor.certeurope.ra.client.user.IUserTokenOperations;
import com.ixlalor.certeurope.ra.client.user.model.ContactInfo;
import com.ixlalor.certeurope.ra.client.user.model.RenewableStatus;
import com.ixlalor.certeurope.ra.client.user.model.UserAuthToken;
import com.ixlalor.certeurope.ra.client.user.model.UserToken;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.springframework.http.MediaType;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Provides user token related operations. This class is supposed to be instantiate by the top Client API
 * {@link RaUserTemplate}, that will set both restTemplate and the context path, from the effective Rest APis
 * enlisted in the user resource links.<br/>
 * Requires to set access token for secured APIs.
 *
 */
public class UserTokenTemplate extends TemplateBase implements IUserTokenOperations {

    private final String ACCESS_TOKEN_HEADER_NAME = "X-Auth-Token";
    /**
     * Copied once from the inherited collectionUri, so all operations that use it target the same
     * resource for the life of the instance.
     */
    private final URI resourceUri;

    /**
     * Mutable and not final: it is null until setUserAuthToken is called, and a later call
     * replaces it for all subsequent requests.
     */
    private UserAuthToken userAuthToken;

    /**
     * Constructor for helpers.
     *
     * @param restTemplate the templating object to use to access the REST APIs.
     */
    public UserTokenTemplate(final String baseUrl, final String resourcePath, final RestTemplate restTemplate) {
        super(baseUrl, resourcePath, restTemplate);
        this.resourceUri = this.collectionUri;
    }

    @Override
    public void setUserAuthToken(final UserAuthToken accessToken) {
        // Rejects null with IllegalArgumentException, so once a token is set it can be replaced
        // but never cleared.
        checkArgument(accessToken != null);
        this.userAuthToken = accessToken;
    }

    @Override
    public UserToken getToken() {
        RequestEntity<Void> requestEntity = null;
        // The header is added only when a token has been set; otherwise the same GET is sent
        // without it.
        if (Objects.nonNull(userAuthToken)) {
            requestEntity = addUserAuthToken(RequestEntity.get(resourceUri)).build();
        } else {
            requestEntity = RequestEntity.get(resourceUri).build();
        }
        final ResponseEntity<UserToken> responseEntity = restTemplate.exchange(requestEntity, UserToken.class);
        return responseEntity.getBody();
    }

    /**
     * HeadersBuilder overload for GET requests; it dereferences userAuthToken directly, so callers
     * must ensure it is non-null.
     */
    private RequestEntity.HeadersBuilder<?> addUserAuthToken(final RequestEntity.HeadersBuilder<?> builder) {
        return builder.header(ACCESS_TOKEN_HEADER_NAME, userAuthToken.getAuthToken());
    }

    /**
     * BodyBuilder overload, needed so PATCH requests keep a builder that still accepts a body
     * after the header is added.
     */
    private RequestEntity.BodyBuilder addUserAuthToken(final RequestEntity.BodyBuilder builder) {
        return builder.header(ACCESS_TOKEN_HEADER_NAME, userAuthToken.getAuthToken());
    }

    @Override
    public void updateOTPContact(final String otpContact) {
        checkArgument(!Strings.isNullOrEmpty(otpContact));
        final UriComponentsBuilder builder = UriComponentsBuilder.fromUri(resourceUri);
        // Appends one path segment: a resource URI ending in /token becomes /token/otp-contact.
        builder.pathSegment("otp-contact");
        final ContactInfo contact = new ContactInfo();
        contact.setContact(otpContact);

        RequestEntity<ContactInfo> requestEntity = null;
        try {
            requestEntity = RequestEntity.patch(new URI(builder.toUriString()))
                    .contentType(MediaType.APPLICATION_JSON).body(contact);
        } catch (final URISyntaxException e) {
            // Wraps the checked URISyntaxException in an unchecked exception.
            Throwables.propagate(e);
        }
        restTemplate.exchange(requestEntity, Void.class);
    }

    @Override
    public void updateTokenStatus(final TokenStatus status) {
        checkArgument(status != null);

        final Map<String, String> request = new HashMap<>();
        // The status is sent as its enum constant name, giving a JSON body of the form {"status":
        // "<name>"}.
        request.put("status", status.name());

        RequestEntity<Map<String, String>> requestEntity = null;
        if (Objects.nonNull(userAuthToken)) {
            requestEntity = addUserAuthToken(RequestEntity.patch(resourceUri).contentType(MediaType.APPLICATION_JSON))
                    .body(request);
        } else {
            requestEntity = RequestEntity.patch(resourceUri).contentType(MediaType.APPLICATION_JSON).body(request);
        }
        restTemplate.exchange(requestEntity, Void.class);
    }

    @Override
    public AdminSecretInfo getTokenAdminSecrets(final UserToken token) {
        checkArgument(token != null);
        // Calls addUserAuthToken unconditionally, so setUserAuthToken must have been called before
        // this method.
        final RequestEntity<Void> requestEntity = addUserAuthToken(
                RequestEntity.get(buildFullUri(token.getAdminSecretsUri()))).build();
        final ResponseEntity<AdminSecretInfo> responseEntity = restTemplate.exchange(requestEntity,
                AdminSecretInfo.class);

        return responseEntity.getBody();
    }

    @Override
    public RenewableStatus getRenewableStatus(final UserToken token) {
        checkArgument(token != null);
        // Issues a plain GET with getForObject, without the X-Auth-Token header, to the token's
        // renewable URI.
        return restTemplate.getForObject(buildFullUri(token.getRenewableUri()), RenewableStatus.class);
    }

}
