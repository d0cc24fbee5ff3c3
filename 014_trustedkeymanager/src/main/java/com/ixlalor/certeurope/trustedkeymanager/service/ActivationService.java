/*
 * Declares token activation: requesting authentication for a serial and identifier, checking an
 * OTP code, unlocking a token with a PIN, and committing.
 */
package com.ixlalor.certeurope.trustedkeymanager.service;

import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.IPKCS11Token;
import com.ixlalor.certeurope.ra.client.user.model.ContactInfo;

public interface ActivationService {
	ContactInfo requestAuth(String serial, String uuid);

	void auth(String otpCode);

	void unlock(IPKCS11Token token, String pin, boolean commit);

	void commit();
}
