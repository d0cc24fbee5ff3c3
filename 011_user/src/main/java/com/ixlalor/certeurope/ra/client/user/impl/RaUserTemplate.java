/*
 * Entry point of the user client: it fetches the resource links from the base URL, then builds one
 * operations object per linked resource, all sharing the same RestTemplate and base URL. init must
 * run before any getter or setUserAccessToken. Until then the operation fields are null, and each
 * getter throws IllegalStateException through checkState. Calling init again refetches the links
 * and replaces every operations object.
 */
package com.ixlalor.certeurope.ra.client.user.impl;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkState;

import com.ixlalor.certeurope.ra.client.user.IDocumentOperations;
import com.ixlalor.certeurope.ra.client.user.IRaUser;
import com.ixlalor.certeurope.ra.client.user.ITokenRequestOperations;
import com.ixlalor.certeurope.ra.client.user.IUserAuthorizationOperations;
import com.ixlalor.certeurope.ra.client.user.IUserOtpRequestOperations;
import com.ixlalor.certeurope.ra.client.user.IUserTokenOperations;
import com.ixlalor.certeurope.ra.client.user.model.UserAuthToken;
import com.ixlalor.certeurope.ra.client.user.model.UserResourceLinks;

import org.springframework.web.client.RestTemplate;

public class RaUserTemplate implements IRaUser {
    private final RestTemplate restTemplate;
    private final String baseUrl;
    private IUserAuthorizationOperations userAuthorizationOperations;
    private IUserOtpRequestOperations userOtpRequestOperations;
    private IUserTokenOperations userTokenOperations;
    private ITokenRequestOperations tokenRequestOperations;
    private IDocumentOperations documentOperations;
    /**
     * Set only by init, so getUserResourceLinks returns null until init has run.
     */
    private UserResourceLinks links;

    public RaUserTemplate(final RestTemplate restTemplate, final String baseUrl) {
        this.restTemplate = restTemplate;
        this.baseUrl = baseUrl;
    }

    @Override
    public void init() {
        // The first request get the links towards the raUser REST HATEOAS APIs
        this.links = restTemplate.getForObject(baseUrl, UserResourceLinks.class);

        // Each resource path comes from the fetched links. If the root response has no body, links
        // is null and this line throws NullPointerException before any operations field is
        // assigned.
        this.userAuthorizationOperations = new UserAuthorizationTemplate(baseUrl, links.getAuthorizeUri(),
                restTemplate);
        this.userOtpRequestOperations = new UserOtpRequestTemplate(baseUrl, links.getOtpRequestUri(), restTemplate);
        this.userTokenOperations = new UserTokenTemplate(baseUrl, links.getUserTokenUri(), restTemplate);
        this.tokenRequestOperations = new TokenRequestTemplate(baseUrl, links.getTokenRequestsUri(), restTemplate);
        this.documentOperations = new DocumentTemplate(baseUrl, links.getDocumentsUri(), restTemplate);
    }

    @Override
    public void setUserAccessToken(final UserAuthToken accessToken) {
        // The token is stored in the token operations object. This needs a non-null argument, or
        // IllegalArgumentException is thrown, and a prior init, or IllegalStateException is
        // thrown.
        checkArgument(accessToken != null);
        getUserTokenOperations().setUserAuthToken(accessToken);
    }

    public UserResourceLinks getUserResourceLinks() {
        return links;
    }

    @Override
    public IUserAuthorizationOperations getUserAuthorizationOperations() {
        checkState(userAuthorizationOperations != null);
        return userAuthorizationOperations;
    }

    @Override
    public IUserOtpRequestOperations getUserOtpRequestOperations() {
        checkState(userOtpRequestOperations != null);
        return userOtpRequestOperations;
    }

    @Override
    public IUserTokenOperations getUserTokenOperations() {
        checkState(userTokenOperations != null);
        return userTokenOperations;
    }

    @Override
    public ITokenRequestOperations getTokenRequestOperations() {
        checkState(tokenRequestOperations != null);
        return tokenRequestOperations;
    }

    @Override
    public IDocumentOperations getDocumentOperations() {
        checkState(documentOperations != null);
        return documentOperations;
    }

}
