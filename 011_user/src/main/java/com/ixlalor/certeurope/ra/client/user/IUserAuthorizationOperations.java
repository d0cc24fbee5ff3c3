package com.ixlalor.certeurope.ra.client.user;

import com.ixlalor.certeurope.ra.client.user.model.UserAuthToken;

/**
 * RaUser API authorization operations. Allows a user to submit the OTP he received and to get his
 * {@link UserAuthToken}.
 *
 */
public interface IUserAuthorizationOperations {

    /**
     * Submit the OTP received by the user of a token.
     *
     * @param tokenSn the TokenSN of a user.
     * @param otp the OTP received by the user.
     * @return the user's {@link UserAuthToken}.
     */
    UserAuthToken submitOtp(String tokenSn, String otp);

}
