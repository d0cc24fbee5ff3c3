package com.ixlalor.certeurope.framework.client.smartcard.service;

/**
 * Errors that the {@link SmartCardService} hands to its delegate when an inserted token cannot be used.
 */
public enum SmartCardServiceError {
    /** The card's ATR matches none of the supported tokens */
    UNSUPPORTED_TOKEN("error.unsupportedToken"),
    /** The PKCS#11 module of the token could not be loaded */
    PKCS11_INIT_FAILED("error.pkcs11InitFailed");

    private final String description;

    private SmartCardServiceError(String description) {
        this.description = description;
    }

    /**
     * @return the i18n key of the error's description
     */
    public String getDescription() {
        return description;
    }
}
