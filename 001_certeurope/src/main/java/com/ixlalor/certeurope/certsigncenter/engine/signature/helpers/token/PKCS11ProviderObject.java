package com.ixlalor.certeurope.certsigncenter.engine.signature.helpers.token;

import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.TokenManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the IAIK PKCS#11 provider of a token (registered, user logged in) for a signature.
 */
public class PKCS11ProviderObject {

    private static final Logger LOGGER = LoggerFactory.getLogger(PKCS11ProviderObject.class);

    private final IAIKPkcs11 provider;

    public PKCS11ProviderObject(IAIKPkcs11 provider) {
        this.provider = provider;
    }

    public TokenManager getTokenManager() {
        return provider.getTokenManager();
    }

    /**
     * Ends the use of the provider for this signature. The provider stays registered and logged in: its owner keeps
     * one provider per slot and uses it again.
     */
    public void close() {
        LOGGER.debug("Release of PKCS#11 provider {}", provider.getName());
    }
}
