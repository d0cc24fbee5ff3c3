/*
 * Holds a PKCS#12 key store as raw bytes plus its password, built only through Builder. build()
 * passes the builder to the private constructor, which copies both fields, and newBuilder(copy)
 * starts a builder from an existing instance. Neither field is checked, so either may be null.
 * equals and hashCode work by reflection over both fields.
 */
package com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.signer.token;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class PKCS12TokenParameter {

    private byte[] keyStoreContent;
    private String keyStorePassword;

    private PKCS12TokenParameter(final Builder builder) {
        // The array is kept by reference and not copied, so the builder, this object, any builder
        // made with newBuilder(copy) and the getter all share one array. Changing its bytes later
        // changes what equals and hashCode see.
        keyStoreContent = builder.keyStoreContent;
        keyStorePassword = builder.keyStorePassword;
    }

    /**
     * @return {@link PKCS12TokenParameter.Builder}
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * @param copy a {@link com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.signer.token.PKCS12TokenParameter} instance
     * @return {@link com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.signer.token.PKCS12TokenParameter.Builder}
     */
    public static Builder newBuilder(final PKCS12TokenParameter copy) {
        final Builder builder = new Builder();
        builder.keyStoreContent = copy.keyStoreContent;
        builder.keyStorePassword = copy.keyStorePassword;
        return builder;
    }

    public static final class Builder {
        private byte[] keyStoreContent;
        private String keyStorePassword;

        private Builder() {
        }

        public Builder keyStoreContent(final byte[] keyStoreContent) {
            this.keyStoreContent = keyStoreContent;
            return this;
        }

        public Builder keyStorePassword(final String keyStorePassword) {
            this.keyStorePassword = keyStorePassword;
            return this;
        }

        /**
         * @return {@link com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.signer.token.PKCS12TokenParameter}
         */
        public PKCS12TokenParameter build() {
            return new PKCS12TokenParameter(this);
        }
    }

    public byte[] getKeyStoreContent() {
        return keyStoreContent;
    }

    public String getKeyStorePassword() {
        return keyStorePassword;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PKCS12TokenParameter)) {
            return false;
        }

        // EqualsBuilder compares the byte array element by element, so two instances built from
        // separate arrays with the same bytes and the same password are equal.
        return EqualsBuilder.reflectionEquals(this, o);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }
}
