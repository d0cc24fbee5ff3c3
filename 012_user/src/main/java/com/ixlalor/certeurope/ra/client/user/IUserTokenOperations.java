package com.ixlalor.certeurope.ra.client.user;

import com.ixlalor.certeurope.ra.api.common.model.AdminSecretInfo;
import com.ixlalor.certeurope.ra.api.common.model.TokenStatus;
import com.ixlalor.certeurope.ra.client.user.model.UserAuthToken;
import com.ixlalor.certeurope.ra.client.user.model.UserToken;

/**
 * Performs user token operations
 */
public interface IUserTokenOperations {

    /**
     * Set the user access token to log in
     * 
     * @param accessToken user access token
     */
    void setUserAuthToken(UserAuthToken accessToken);

    /**
     * Return user information of the token logged in
     * 
     * @return user token information
     */
    UserToken getToken();

    /**
     * Updates the token status
     * 
     * @param status token status
     */
    void updateTokenStatus(TokenStatus status);

    /**
     * Return the administrative secrets of the user token logged in
     * 
     * @param token user token
     * @return administrative secrets
     */
    AdminSecretInfo getTokenAdminSecrets(UserToken token);
}
