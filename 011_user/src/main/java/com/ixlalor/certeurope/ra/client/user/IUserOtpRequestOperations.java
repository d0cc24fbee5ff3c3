package com.ixlalor.certeurope.ra.client.user;

import com.ixlalor.certeurope.ra.client.user.model.ContactInfo;

/**
 * RaUser API entry point for request operations objects. Allows to request an OTP for a user to submit to
 * authenticate and retrieve its user's {@link UserAuthToken}.
 *
 */
public interface IUserOtpRequestOperations {
    /**
     * Request a new Otp for users identified by the TokenSN.<br/>
     * This API method is only public operation available
     *
     * @param tokenSn the TokenSN of a user.
     * @param uuid the token UUID.
     * @return the Otp's {@link ContactInfo}.
     */
    ContactInfo requestOtp(String tokenSn, String uuid);

}
