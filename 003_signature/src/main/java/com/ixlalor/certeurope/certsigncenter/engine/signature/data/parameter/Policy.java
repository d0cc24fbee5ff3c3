/*
 * Describes a signature policy: an id, a DSS DigestAlgorithm with a digest value, and qualifier,
 * spuri and description strings. Instances are built only through the nested Builder.
 * newBuilder(copy) seeds a builder from an existing Policy so that some fields can be changed
 * before build(). No field is checked, so any of them may be null.
 */
package com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter;

import eu.europa.esig.dss.DigestAlgorithm;

public class Policy {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static Builder newBuilder(final Policy copy) {
        final Builder builder = new Builder();
        builder.id = copy.id;
        builder.digestAlgorithm = copy.digestAlgorithm;
        // The digest array is shared, not cloned, by the original, this builder and anything built
        // from it, unlike Document, which clones its arrays.
        builder.digestValue = copy.digestValue;
        builder.qualifier = copy.qualifier;
        builder.spuri = copy.spuri;
        builder.description = copy.description;
        return builder;
    }

    public static final class Builder {
        private String id;
        private DigestAlgorithm digestAlgorithm;
        private byte[] digestValue;
        private String spuri;
        private String qualifier;
        private String description;

        private Builder() {
        }

        public Builder id(final String id) {
            this.id = id;
            return this;
        }

        public Builder digestAlgorithm(final DigestAlgorithm digestAlgorithm) {
            this.digestAlgorithm = digestAlgorithm;
            return this;
        }

        /**
         * Stores the caller's array itself, so writing into it later changes the digest held by
         * every Policy built from this builder.
         */
        public Builder digestValue(final byte[] digestValue) {
            this.digestValue = digestValue;
            return this;
        }

        public Builder qualifier(final String qualifier) {
            this.qualifier = qualifier;
            return this;
        }

        public Builder spuri(final String spuri) {
            this.spuri = spuri;
            return this;
        }

        public Builder description(final String description) {
            this.description = description;
            return this;
        }

        /**
         * Each call makes a new Policy from the builder's current values, so one builder can be
         * reused to produce policies that differ in a single field.
         */
        public Policy build() {
            return new Policy(this);
        }
    }

    private Policy(final Builder builder) {
        id = builder.id;
        digestAlgorithm = builder.digestAlgorithm;
        digestValue = builder.digestValue;
        spuri = builder.spuri;
        qualifier = builder.qualifier;
        description = builder.description;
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

    public String getSpuri() {
        return spuri;
    }

    public String getQualifier() {
        return qualifier;
    }

    public String getDescription() {
        return description;
    }

    private String id;
    private DigestAlgorithm digestAlgorithm;
    private byte[] digestValue;
    private String spuri;
    private String qualifier;
    private String description;

}
