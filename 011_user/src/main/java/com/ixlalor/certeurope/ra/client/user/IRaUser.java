package com.ixlalor.certeurope.ra.client.user;

import com.ixlalor.certeurope.ra.client.user.model.UserAuthToken;

/**
 * Represent an entry point and client for RaUser REST API.
 *
 */
public interface IRaUser {

    /**
     * This method must be call once RestTemplate has been set.<br/>
     * RaUser initializes all secondary API operations interfaces based the hypermedia FULL link provided through
     * {@link UserResourceLinks} resource.
     */
    void init();

    /**
     * Set the current user {@link UserAuthToken}.
     *
     * @param accessToken wrapper class containing the generated authToken and its expiration date.
     */
    void setUserAccessToken(UserAuthToken accessToken);

    /**
     * RaUser API entry point for authorization requests. Allows to submit OTP from a user to authenticate and retrieve
     * the User access token.
     *
     * @return an instance of {@link IUserAuthorizationOperations} API.
     */
    IUserAuthorizationOperations getUserAuthorizationOperations();

    /**
     * RaUser API root entry point. Allows to request an OTP for a User to submit to authenticate and retrieving its
     * user's {@link UserAuthToken}.
     *
     * @return an instance of {@link IUserOtpRequestOperations} API.
     */
    IUserOtpRequestOperations getUserOtpRequestOperations();

    /**
     * RaUser API Token related operations, such as update user's token status.
     *
     * @return an instance of {@link IUserTokenOperations} API.
     */
    IUserTokenOperations getUserTokenOperations();

    /**
     * RaUser API token request operations. Allows to retrieve or add a token request.
     *
     * @return an instance of {@link ITokenRequestOperations} API operations.
     */
    ITokenRequestOperations getTokenRequestOperations();

    /**
     * RaUser API for document operations with signing nodes.
     *
     * @return an instance of {@link IDocumentOperations} API.
     */
    public IDocumentOperations getDocumentOperations();
}
