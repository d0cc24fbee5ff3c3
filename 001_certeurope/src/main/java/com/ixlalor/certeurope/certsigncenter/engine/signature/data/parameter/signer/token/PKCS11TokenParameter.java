/*
 * Holds the module, slot id and user PIN strings used to reach a PKCS#11 token. Instances come
 * only from Builder: build() hands the builder to the private constructor, and newBuilder(copy)
 * seeds a builder from an existing instance so one field can change before a new object is built.
 * No field is checked, so any of them may be null. equals and hashCode work by reflection over the
 * three fields.
 */
package com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.signer.token;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class PKCS11TokenParameter {
    private String pkcs11NativeModule;
    private String slotId;
    private String userPin;

    /**
     * Only Builder.build() calls this, so an instance keeps the builder's values as they were when
     * build() ran, and later setter calls on that builder do not change it.
     */
    private PKCS11TokenParameter(final Builder builder) {
        pkcs11NativeModule = builder.pkcs11NativeModule;
        slotId = builder.slotId;
        userPin = builder.userPin;
    }

    /**
     * @return {@link com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.signer.token.PKCS11TokenParameter.Builder}
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * @param copy a {@link com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.signer.token.PKCS11TokenParameter} instance
     * @return {@link com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.signer.token.PKCS11TokenParameter.Builder}
     */
    public static Builder newBuilder(final PKCS11TokenParameter copy) {
        // A null copy throws NullPointerException at the first field read.
        final Builder builder = new Builder();
        builder.pkcs11NativeModule = copy.pkcs11NativeModule;
        builder.slotId = copy.slotId;
        builder.userPin = copy.userPin;
        return builder;
    }

    public static final class Builder {
        private String pkcs11NativeModule;
        private String slotId;
        private String userPin;

        private Builder() {
        }

        public Builder pkcs11NativeModule(final String pkcs11NativeModule) {
            this.pkcs11NativeModule = pkcs11NativeModule;
            return this;
        }

        public Builder slotId(final String slotId) {
            this.slotId = slotId;
            return this;
        }

        public Builder userPin(final String userPin) {
            this.userPin = userPin;
            return this;
        }

        /**
         * @return {@link com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.signer.token.PKCS11TokenParameter}
         */
        public PKCS11TokenParameter build() {
            return new PKCS11TokenParameter(this);
        }
    }

    public String getPkcs11NativeModule() {
        return pkcs11NativeModule;
    }

    public String getSlotId() {
        return slotId;
    }

    public String getUserPin() {
        return userPin;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PKCS11TokenParameter)) {
            return false;
        }

        // Reaching here means o is a PKCS11TokenParameter; reflectionEquals then compares the
        // fields one by one, so two instances holding the same three strings are equal.
        return EqualsBuilder.reflectionEquals(this, o);
    }

    @Override
    public int hashCode() {
        // Computed from the same fields that equals compares, so equal instances give equal hash
        // codes.
        return HashCodeBuilder.reflectionHashCode(this);
    }
}
