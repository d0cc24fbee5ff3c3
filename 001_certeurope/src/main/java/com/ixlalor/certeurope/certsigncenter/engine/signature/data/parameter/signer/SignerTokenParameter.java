/*
 * Holds the signing token choice for a signer: a key alias plus either PKCS#11 or PKCS#12 token
 * settings. Instances can only be made through the nested Builder. The builder setters record
 * values, and each token setter also stamps the matching SignatureTokenType, so the type follows
 * the last token setter called. build() passes the builder to the private constructor, which
 * copies its fields once, and the built object exposes only getters. newBuilder(copy) seeds a
 * builder from an existing instance so a caller can derive a variant.
 */
package com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.signer;

import com.ixlalor.certeurope.certsigncenter.engine.signature.data.enumeration.SignatureTokenType;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.signer.token.PKCS11TokenParameter;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.signer.token.PKCS12TokenParameter;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class SignerTokenParameter {
    /**
     * Null when neither token setter was called on the builder; otherwise PKCS11 or PKCS12, taken
     * from the last token setter.
     */
    private SignatureTokenType signatureTokenType;
    private String keyAlias;

    private PKCS11TokenParameter pkcs11TokenParameter;
    private PKCS12TokenParameter pkcs12TokenParameter;

    private SignerTokenParameter(final Builder builder) {
        signatureTokenType = builder.signatureTokenType;
        keyAlias = builder.keyAlias;
        pkcs11TokenParameter = builder.pkcs11TokenParameter;
        pkcs12TokenParameter = builder.pkcs12TokenParameter;
    }

    /**
     * @return {@link com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.signer.SignerTokenParameter.Builder}
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * @param copy a {@link com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.signer.SignerTokenParameter} instance
     * @return {@link com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.signer.SignerTokenParameter.Builder}
     */
    public static Builder newBuilder(final SignerTokenParameter copy) {
        // Copies references only, so the new builder and the source share the same token parameter
        // objects.
        final Builder builder = new Builder();
        builder.signatureTokenType = copy.signatureTokenType;
        builder.keyAlias = copy.keyAlias;
        builder.pkcs11TokenParameter = copy.pkcs11TokenParameter;
        builder.pkcs12TokenParameter = copy.pkcs12TokenParameter;
        return builder;
    }

    public static final class Builder {
        private SignatureTokenType signatureTokenType;
        private String keyAlias;

        private PKCS11TokenParameter pkcs11TokenParameter;
        private PKCS12TokenParameter pkcs12TokenParameter;

        private Builder() {
        }

        public Builder keyAlias(final String keyAlias) {
            this.keyAlias = keyAlias;
            return this;
        }

        /**
         * A later pkcs12TokenParameter call switches the type to PKCS12 but leaves this PKCS#11
         * value in place, so both token getters may return non-null.
         */
        public Builder pkcs11TokenParameter(final PKCS11TokenParameter pkcs11TokenParameter) {
            this.signatureTokenType = SignatureTokenType.PKCS11;
            this.pkcs11TokenParameter = pkcs11TokenParameter;
            return this;
        }

        public Builder pkcs12TokenParameter(final PKCS12TokenParameter pkcs12TokenParameter) {
            this.signatureTokenType = SignatureTokenType.PKCS12;
            this.pkcs12TokenParameter = pkcs12TokenParameter;
            return this;
        }

        /**
         * @return {@link com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.signer.SignerTokenParameter}
         */
        public SignerTokenParameter build() {
            return new SignerTokenParameter(this);
        }
    }

    public SignatureTokenType getSignatureTokenType() {
        return signatureTokenType;
    }

    public String getKeyAlias() {
        return keyAlias;
    }

    public PKCS11TokenParameter getPkcs11TokenParameter() {
        return pkcs11TokenParameter;
    }

    public PKCS12TokenParameter getPkcs12TokenParameter() {
        return pkcs12TokenParameter;
    }

    @Override
    public boolean equals(Object o) {
        // Compares every non-static, non-transient field by reflection. Two instances are equal
        // when type, alias and both token parameters match by the token parameters' own equals.
        return EqualsBuilder.reflectionEquals(this, o);
    }

    @Override
    public int hashCode() {
        // Reflection-based like equals, so hash codes stay consistent with it over the same
        // fields.
        return HashCodeBuilder.reflectionHashCode(this);
    }
}
