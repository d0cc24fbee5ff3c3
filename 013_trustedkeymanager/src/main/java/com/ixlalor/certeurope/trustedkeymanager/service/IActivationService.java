package com.ixlalor.certeurope.trustedkeymanager.service;

import com.ixlalor.certeurope.framework.client.pkcs11.token.IPKCS11Token;
import com.ixlalor.certeurope.ra.client.user.model.ContactInfo;

/**
 * Handles activation services
 *
 */
public interface IActivationService {

    /**
     * Step1: Requests an authorization for the given token, using its uuid and serialNumber
     *
     * @param serialNumber the serial number of the token
     * @param uuid the unique id of the token
     * @return contact info: masked email and phone number
     */
    ContactInfo requestAuth(String serialNumber, String uuid);

    /**
     * Step2: Sends the otp value to the server to obtain a token authorization. If the otp is not correct nothing
     * happens. If the otp is correct, sets the authorization token to the RaUserService
     *
     * @param otp the otp value
     */
    void auth(String otp);

    /**
     * Step3: Initializes and unlocks the token
     *
     * @param token the token to initialize and unlock
     * @param pin the user PIN to set
     * @param commit whether to activate the token
     */
    void unlock(IPKCS11Token token, String pin, boolean commit);

    /**
     * Commit operations to server
     */
    void commit();
}
