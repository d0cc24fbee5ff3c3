/*
 * Declares token logout, unlocking with an SO PIN and a PIN, a login attempt and a PIN change; all
 * but logout may throw TokenException.
 */
package com.ixlalor.certeurope.trustedkeymanager.service;

import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.IPKCS11Token;

import iaik.pkcs.pkcs11.TokenException;

public interface TokenService {
	void logout();

	void unlock(IPKCS11Token token, String sopin, String pin, boolean commit) throws TokenException;

	void attemptLogin(IPKCS11Token token, String pin) throws TokenException;
	
	void changePin(IPKCS11Token token, String oldPin, String newPin) throws TokenException;
}
