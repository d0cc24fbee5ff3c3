package com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.module;

/**
 * This enum is the entry point to determine the type of Token from its ATR.
 */
public enum TokenSupportType {

    IAS_ECC, GEMALTO_IDPRIME_MD840, GEMALTO_IDPRIME_MD940;

    /**
     * Determines to which token we got plugged-in based on its ATR by querying some types configured supported
     * By default if nothing was, found we will returns {@link TokenSupportType#GEMALTO_IDPRIME_MD940}.
     *
     * @param tokenAtr Token's ATR
     * @return a {@link TokenSupportType} which reflects the type of token plugged-in.
     * @see PKCS11ModuleIDGo300#isMatchingATR(byte[])
     * @see PKCS11ModuleIDGo800#isMatchingATR(byte[])
     */
    public static TokenSupportType getTokenSupportType(byte[] tokenAtr) {
        if (PKCS11Module.isCardSupported(tokenAtr, PKCS11ModuleIDGo800.TOKENS_ATR_MD840)) {
            return GEMALTO_IDPRIME_MD840;
        } else if (PKCS11Module.isCardSupported(tokenAtr, PKCS11ModuleIDGo800.TOKENS_ATR_MD940)) {
            return GEMALTO_IDPRIME_MD940;
        } else if (PKCS11Module.isCardSupported(tokenAtr, PKCS11ModuleIDGo300.TOKENS_ATR_IAS)) {
            return IAS_ECC;
        }
        // default when no known ATR matched
        return GEMALTO_IDPRIME_MD940;
    }
}
