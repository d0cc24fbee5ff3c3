/*
 * Holds an id, a digest algorithm from the DSS library and digest bytes, assembled through a
 * Builder that checks nothing, so any field left unset stays null.
 */
package com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter;

import eu.europa.esig.dss.DigestAlgorithm;

public class Policy {

    private String id;
    private DigestAlgorithm digestAlgorithm;
    private byte[] digestValue;

    private Policy(Builder builder) {
        this.id = builder.id;
        this.digestAlgorithm = builder.digestAlgorithm;
        this.digestValue = builder.digestValue;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Starts a builder holding the same id, algorithm and digest array as copy; the array is
     * shared, not cloned.
     */
    public static Builder newBuilder(Policy copy) {
        Builder builder = new Builder();
        builder.id = copy.id;
        builder.digestAlgorithm = copy.digestAlgorithm;
        builder.digestValue = copy.digestValue;
        return builder;
    }

    public static final class Builder {
        private String id;
        private DigestAlgorithm digestAlgorithm;
        private byte[] digestValue;

        private Builder() {
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder digestAlgorithm(DigestAlgorithm digestAlgorithm) {
            this.digestAlgorithm = digestAlgorithm;
            return this;
        }

        /**
         * Keeps the caller's array itself, unlike Document's builder, so later writes to that
         * array show through getDigestValue().
         */
        public Builder digestValue(byte[] digestValue) {
            this.digestValue = digestValue;
            return this;
        }

        public Policy build() {
            return new Policy(this);
        }
    }

    public String getId() {
        return id;
    }

    public DigestAlgorithm getDigestAlgorithm() {
        return digestAlgorithm;
    }

    public byte[] getDigestValue() {
        return digestValue;
    }
}
