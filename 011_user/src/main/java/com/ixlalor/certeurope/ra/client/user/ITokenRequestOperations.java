package com.ixlalor.certeurope.ra.client.user;

import com.ixlalor.certeurope.ra.api.common.model.BasicTokenRequest;
import com.ixlalor.certeurope.ra.client.user.model.RenewRequest;
import com.ixlalor.certeurope.ra.client.user.model.UserToken;

/**
 * RaUser API token request related operations.
 *
 */
public interface ITokenRequestOperations {

    /**
     * Add a renew token request for a specific token.
     *
     * @param renewRequest the renew token request.
     * @return the associated Id request.
     */
    int addRenewRequest(RenewRequest renewRequest);

    /**
     * Get a token request for a specific token.<br/>
     * The {@link UserToken} has to be retrieved first (see
     * {@link IUserTokenOperations#getToken()} ) to build the token request URI.
     *
     * @param token A User token.
     * @return an instance of {@link BasicTokenRequest} request for the given token.
     */
    BasicTokenRequest getTokenRequest(UserToken token);

    /**
     * Get a token renew request of a Certificate.<br/>
     * The {@link UserToken} has to be retrieved first (see
     * {@link IUserTokenOperations#getToken()} ) to build the token request URI.
     *
     * @param token A Certificate token.
     * @return The status of the Certificate token renew request.
     */
    BasicTokenRequest getRenewTokenRequest(UserToken token);
}
