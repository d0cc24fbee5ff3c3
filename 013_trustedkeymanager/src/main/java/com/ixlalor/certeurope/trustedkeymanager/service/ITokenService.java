/*
 * Declares operations on a PKCS#11 token: unlocking it with a label and PUK, logging in with a
 * PIN, and changing the PIN, each able to throw TokenException.
 */
package com.ixlalor.certeurope.trustedkeymanager.service;

import com.ixlalor.certeurope.framework.client.pkcs11.token.IPKCS11Token;

import iaik.pkcs.pkcs11.TokenException;

public interface ITokenService {
    void unlock(IPKCS11Token token, String label, String puk, boolean masterKeyAvailable) throws TokenException;

    void attemptLogin(IPKCS11Token token, String pin) throws TokenException;

    /**
     * Changes pin
     *
     * @param pin the pin to change
     */
    void changePin(IPKCS11Token token, String pin, String newPin) throws TokenException;

}
