/*
 * Client for the token requests of the user API: it posts renewal requests to the collection and
 * reads single token requests through URIs carried by a UserToken. Those URIs go through
 * buildFullUri before the GET.
 */
package com.ixlalor.certeurope.ra.client.user.impl;

import static com.google.common.base.Preconditions.checkArgument;

import com.ixlalor.certeurope.ra.api.common.impl.TemplateBase;
import com.ixlalor.certeurope.ra.api.common.model.BasicTokenRequest;
import com.ixlalor.certeurope.ra.api.common.util.HttpEntities;
import com.ixlalor.certeurope.ra.client.user.ITokenRequestOperations;
import com.ixlalor.certeurope.ra.client.user.model.RenewRequest;
import com.ixlalor.certeurope.ra.client.user.model.UserToken;

import java.net.URI;
import java.util.Objects;

import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestTemplate;

/**
 * RaUser API token request related operations.
 *
 */
public class TokenRequestTemplate extends TemplateBase implements ITokenRequestOperations {
	/**
	 * Same value as the inherited collection URI, kept under this name as the POST target.
	 */
	private final URI resourceUri;

	protected TokenRequestTemplate(final String baseUrl, final String resourcePath, final RestTemplate restTemplate) {
		super(baseUrl, resourcePath, restTemplate);
		resourceUri = this.collectionUri;
	}

    @Override
    public int addRenewRequest(final RenewRequest renewRequest) {
        checkArgument(Objects.nonNull(renewRequest));
        // The body is read as an Integer and unboxed to int on return, so a reply without a body
        // throws NullPointerException. The entity is built by HttpEntities.build with the vendor
        // full+json media type.
        return restTemplate.exchange(resourceUri, HttpMethod.POST,
                HttpEntities.build(renewRequest, MediaType.parseMediaType("application/vnd.ixlalor.api.full+json")),
                Integer.class).getBody();
    }

    @Override
    public BasicTokenRequest getTokenRequest(final UserToken token) {
        checkArgument(token != null);
        return restTemplate.getForObject(buildFullUri(token.getTokenRequestUri()), BasicTokenRequest.class);
    }

    @Override
    public BasicTokenRequest getRenewTokenRequest(final UserToken token) {
        checkArgument(token != null);
        // Same flow as getTokenRequest, but it follows the token's renewal request URI instead.
        return restTemplate.getForObject(buildFullUri(token.getRenewTokenRequestUri()), BasicTokenRequest.class);
    }
}
