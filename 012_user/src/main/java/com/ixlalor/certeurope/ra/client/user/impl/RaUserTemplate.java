/*
 * Builds a client for the RA user REST API. init fetches a links resource from the base URL and
 * creates one operations object per link, each sharing this RestTemplate and base URL. The three
 * operation getters throw IllegalStateException until init has run, and setUserAccessToken reaches
 * the token operations through its getter, so init must be called first.
 */
package com.ixlalor.certeurope.ra.client.user.impl;

import com.google.common.base.Preconditions;
import com.ixlalor.certeurope.ra.client.user.IRaUser;
import com.ixlalor.certeurope.ra.client.user.IUserAuthorizationOperations;
import com.ixlalor.certeurope.ra.client.user.IUserOtpRequestOperations;
import com.ixlalor.certeurope.ra.client.user.IUserTokenOperations;
import com.ixlalor.certeurope.ra.client.user.model.UserAuthToken;
import com.ixlalor.certeurope.ra.client.user.model.UserResourceLinks;

import org.springframework.web.client.RestTemplate;

/**
 * Base implementation of the RaUser operations
 */
public class RaUserTemplate implements IRaUser {

    // REST template used by all operations
    private final RestTemplate restTemplate;
    // Base resources URI
    private final String baseUrl;

    // Resources links
    private UserResourceLinks links;

    /**
     * Null until init assigns them. The getters below check this with checkState.
     */
    private IUserAuthorizationOperations userAuthorizationOperations;
    private IUserOtpRequestOperations userOtpRequestOperations;
    private IUserTokenOperations userTokenOperations;

    /**
     * @param restTemplate Configured REST template objects
     * @param baseUrl URL of the RA REST API
     */
    public RaUserTemplate(final RestTemplate restTemplate, final String baseUrl) {
        this.restTemplate = restTemplate;
        this.baseUrl = baseUrl;
    }

    /*
     * (non-Javadoc)
     * @see com.ixlalor.certeurope.ra.client.user.IRaUser#init()
     */
    @Override
    public void init() {
        // Each call to init fetches the links again and replaces all three operation objects.
        // References obtained earlier from the getters keep the old links and any token set on
        // them.
        links = restTemplate.getForObject(baseUrl, UserResourceLinks.class);
        userAuthorizationOperations = new UserAuthorizationTemplate(baseUrl, links.getAuthorizeUri(), restTemplate);
        userOtpRequestOperations = new UserOtpRequestTemplate(baseUrl, links.getOtpRequestUri(), restTemplate);
        userTokenOperations = new UserTokenTemplate(baseUrl, links.getUserTokenUri(), restTemplate);
    }

    /*
     * (non-Javadoc)
     * @see com.ixlalor.certeurope.ra.client.user.IRaUser#setUserAccessToken(com.ixlalor.certeurope
     * .ra.client.user.model.UserAuthToken)
     */
    @Override
    public void setUserAccessToken(final UserAuthToken accessToken) {
        // A null token fails here with IllegalArgumentException, before the state check on the
        // token operations.
        Preconditions.checkArgument(accessToken != null);
        // Token operations send the access token with their requests
        getUserTokenOperations().setUserAuthToken(accessToken);
    }

    /**
     * Returns null until init has run. Unlike the operation getters, it does not check state.
     */
    public UserResourceLinks getUserResourceLinks() {
        return links;
    }

    @Override
    public IUserAuthorizationOperations getUserAuthorizationOperations() {
        Preconditions.checkState(userAuthorizationOperations != null);
        return userAuthorizationOperations;
    }

    @Override
    public IUserOtpRequestOperations getUserOtpRequestOperations() {
        Preconditions.checkState(userOtpRequestOperations != null);
        return userOtpRequestOperations;
    }

    /**
     * setUserAccessToken goes through this getter, so setting a token before init throws
     * IllegalStateException.
     */
    @Override
    public IUserTokenOperations getUserTokenOperations() {
        Preconditions.checkState(userTokenOperations != null);
        return userTokenOperations;
    }
}
