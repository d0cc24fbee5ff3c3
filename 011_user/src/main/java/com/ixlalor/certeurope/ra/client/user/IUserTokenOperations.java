package com.ixlalor.certeurope.ra.client.user;

import com.ixlalor.certeurope.ra.api.common.model.AdminSecretInfo;
import com.ixlalor.certeurope.ra.api.common.model.TokenStatus;
import com.ixlalor.certeurope.ra.client.user.model.RenewableStatus;
import com.ixlalor.certeurope.ra.client.user.model.UserAuthToken;
import com.ixlalor.certeurope.ra.client.user.model.UserToken;

/**
 * Interface for User Token related operations.
 *
 */
public interface IUserTokenOperations {

    /**
     * Set the user token.
     *
     * @param accessToken the user {@link UserAuthToken}'s authToken string and expiration date.
     */
    void setUserAuthToken(UserAuthToken accessToken);

    /**
     * Retrieves the token of the User.
     *
     * @return An instance of {@link UserToken}.
     */
    UserToken getToken();

    /**
     * Update User Token's OTP contact.
     */
    void updateOTPContact(String contact);

    /**
     * Update User Token status.
     *
     */
    void updateTokenStatus(TokenStatus status);

    /**
     * Get token admins Secrets information.
     *
     * @param token the reference token
     * @return an instance of {@link AdminSecretInfo}.
     */
    AdminSecretInfo getTokenAdminSecrets(UserToken token);

    /**
     * Get the renewable status of a token.
     *
     * @param token the reference token
     * @return an instance of {@link RenewableStatus}.
     */
    RenewableStatus getRenewableStatus(UserToken token);
}
