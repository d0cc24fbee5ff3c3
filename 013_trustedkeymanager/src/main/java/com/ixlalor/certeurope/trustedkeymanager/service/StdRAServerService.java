/*
 * Implements the server calls of token activation by forwarding each one to an operations group of
 * the injected IRaUser. requestAuth asks the server for an OTP and returns the contact info. auth
 * submits the OTP and stores the returned UserAuthToken on the token operations, the same group
 * that getUserToken, getTokenSecrets and commit call into.
 */
package com.ixlalor.certeurope.trustedkeymanager.service;

import com.ixlalor.certeurope.ra.api.common.model.AdminSecretInfo;
import com.ixlalor.certeurope.ra.api.common.model.TokenStatus;
import com.ixlalor.certeurope.ra.client.user.IRaUser;
import com.ixlalor.certeurope.ra.client.user.model.ContactInfo;
import com.ixlalor.certeurope.ra.client.user.model.UserAuthToken;
import com.ixlalor.certeurope.ra.client.user.model.UserToken;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * standard implementation of {@link IRAServerService} using RaUserService
 */
@Component(value = StdRAServerService.STD_SERVER_SERVICE)
public class StdRAServerService implements IRAServerService {

    private static final Logger LOGGER = LoggerFactory.getLogger(StdRAServerService.class);

    public static final String STD_SERVER_SERVICE = "stdServerService";

    @Autowired
    IRaUser template;

    @Override
    public ContactInfo requestAuth(String serialNumber, String uuid) {
        return template.getUserOtpRequestOperations().requestOtp(serialNumber, uuid);
    }

    @Override
    public void auth(String serialNumber, String otp) {
        // If submitOtp throws, the next line is skipped and no auth token is stored.
        UserAuthToken token = template.getUserAuthorizationOperations().submitOtp(serialNumber, otp);
        template.getUserTokenOperations().setUserAuthToken(token);
    }

    @Override
    public UserToken getUserToken() {
        return template.getUserTokenOperations().getToken();
    }

    @Override
    public AdminSecretInfo getTokenSecrets(UserToken token) {
        return template.getUserTokenOperations().getTokenAdminSecrets(token);
    }

    @Override
    public void commit() {
        // Always sends ACTIVATED; no other status is ever committed here.
        template.getUserTokenOperations().updateTokenStatus(TokenStatus.ACTIVATED);
    }
}
