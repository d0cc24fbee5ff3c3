/*
 * Declares registration authority calls for OTP authentication of a serial, reading the user token
 * and its admin secrets, updating the OTP contact, and committing.
 */
package com.ixlalor.certeurope.trustedkeymanager.service;

import com.ixlalor.certeurope.ra.api.common.model.AdminSecretInfo;
import com.ixlalor.certeurope.ra.client.user.model.ContactInfo;
import com.ixlalor.certeurope.ra.client.user.model.UserToken;

public interface RAService {
	
	ContactInfo requestAuth(String serial, String uuid);

	void auth(String serial, String otpCode);

	UserToken getUserToken();

	AdminSecretInfo getTokenSecrets(UserToken token);

	void commit();

	void updateOTPContact(String otpContact);
}
