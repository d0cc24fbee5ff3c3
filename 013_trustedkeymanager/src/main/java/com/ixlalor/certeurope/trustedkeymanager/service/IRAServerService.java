package com.ixlalor.certeurope.trustedkeymanager.service;

import com.ixlalor.certeurope.ra.api.common.model.AdminSecretInfo;
import com.ixlalor.certeurope.ra.client.user.model.ContactInfo;
import com.ixlalor.certeurope.ra.client.user.model.UserToken;

public interface IRAServerService {

    /**
     * Requests a token authorization
     *
     * @param serialNumber the serial number of the token
     * @param uuid the uuid of the token
     * @return contact info: mail/phone
     */
    ContactInfo requestAuth(String serialNumber, String uuid);

    /**
     * Requests credentials of the specified token for the current user. If successful, adds the returned authorization
     * token to the services.
     *
     * @param serialNumber the serial number of the token
     * @param otp the otp credential
     */
    void auth(String serialNumber, String otp);

    /**
     * Retrieves the user token for the current credentials
     */
    UserToken getUserToken();

    /**
     * Retrieves token secrets from a {@link UserToken}
     */
    AdminSecretInfo getTokenSecrets(UserToken token);

    /**
     * Commits a new token status to the server
     */
    void commit();
}
