/*
 * Wraps one PKCS11ProviderObject and has no setter. Because the constructor is private, an
 * instance can only be made with newBuilder().pkcs11ProviderObject(...).build().
 */
package com.ixlalor.certeurope.certsigncenter.engine.signature.helpers.token;

/**
 * The token to sign with, given by the caller (a PKCS#11 provider it has opened).
 */
public class SignatureTokenConnectionObject {

    /**
     * Null when the builder's pkcs11ProviderObject setter was never called, since build does not
     * reject an unset provider.
     */
    private PKCS11ProviderObject pkcs11ProviderObject;

    private SignatureTokenConnectionObject(Builder builder) {
        pkcs11ProviderObject = builder.pkcs11ProviderObject;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private PKCS11ProviderObject pkcs11ProviderObject;

        private Builder() {
        }

        public Builder pkcs11ProviderObject(PKCS11ProviderObject pkcs11ProviderObject) {
            this.pkcs11ProviderObject = pkcs11ProviderObject;
            return this;
        }

        public SignatureTokenConnectionObject build() {
            return new SignatureTokenConnectionObject(this);
        }
    }

    public PKCS11ProviderObject getPkcs11ProviderObject() {
        return pkcs11ProviderObject;
    }
}
