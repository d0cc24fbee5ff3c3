/*
 * Holds the details of a signature policy: an identifier, a digest algorithm and value, an SP URI,
 * an object identifier qualifier and a description. Callers get a Builder from newBuilder(),
 * either empty or prefilled from an existing Policy, then call setters and build(). build() passes
 * the builder to the private constructor, which copies each field into a new Policy that offers
 * only getters. One builder can be reused, and each build() yields a separate Policy holding the
 * builder's values at that moment.
 */
package com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter;

import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.enumerations.ObjectIdentifierQualifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Immutable class containing the relevant informations about the signature policy.
 */
public class Policy {

    /**
     * Only the String overload of the qualifier setter uses this logger.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(Policy.class);

    private String id;
    private DigestAlgorithm digestAlgorithm;
    private byte[] digestValue;
    private String spuri;
    private ObjectIdentifierQualifier qualifier;
    private String description;

    /**
     * Only Builder.build() can call this constructor. It reads the builder's fields once, so
     * setter calls made on the builder afterwards do not reassign this Policy's fields.
     */
    private Policy(Builder builder) {
        id = builder.id;
        digestAlgorithm = builder.digestAlgorithm;
        digestValue = builder.digestValue;
        spuri = builder.spuri;
        qualifier = builder.qualifier;
        description = builder.description;
    }

    /**
     * Returns builder to build Policy.
     *
     * @return created builder
     */
    public static Builder newBuilder() {
        return new Builder();
    }


    /**
     * Returns builder to build Policy.
     *
     * @return created builder
     */
    public static Builder newBuilder(Policy copy) {
        // Copies every field of the given policy so a caller can change a few values and build a
        // variant. Passing null throws a NullPointerException on the first field access.
        Builder builder = new Builder();
        builder.id = copy.id;
        builder.digestAlgorithm = copy.digestAlgorithm;
        builder.digestValue = copy.digestValue;
        builder.qualifier = copy.qualifier;
        builder.spuri = copy.spuri;
        builder.description = copy.description;
        return builder;
    }

    /**
     * Builder to build Policy.
     */
    public static final class Builder {
        private String id;
        private DigestAlgorithm digestAlgorithm;
        private byte[] digestValue;
        private String spuri;
        private ObjectIdentifierQualifier qualifier;
        private String description;

        /**
         * The constructor is private, so builders can only be obtained through the two newBuilder
         * methods.
         */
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

        public Builder digestValue(byte[] digestValue) {
            this.digestValue = digestValue;
            return this;
        }

        /**
         * Set the qualifier using the string value;
         *
         * @param qualifier required qualifier identifier
         * @return the current builder
         */
        public Builder qualifier(String qualifier) {
            // If fromValue returns null for an unrecognised string, the qualifier is left null and
            // only a warning is logged. Building still succeeds.
            this.qualifier = ObjectIdentifierQualifier.fromValue(qualifier);
            if (this.qualifier == null) {
                LOGGER.warn("The name '{}' has no constant in the ObjectIdentifierQualifier enum type.", qualifier);
            }
            return this;
        }

        /**
         * Set the qualifier.
         *
         * @param qualifier required qualifier identifier
         * @return the current builder
         */
        public Builder qualifier(ObjectIdentifierQualifier qualifier) {
            // Stores the enum value as given, without any lookup or warning, so null is accepted
            // here.
            this.qualifier = qualifier;

            return this;
        }

        public Builder spuri(String spuri) {
            this.spuri = spuri;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }


        /**
         * Builds policy.
         *
         * @return built policy
         */
        public Policy build() {
            // No field is checked, so any value that was never set stays null in the built Policy.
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

    public String getSpuri() {
        return spuri;
    }

    public ObjectIdentifierQualifier getQualifier() {
        return qualifier;
    }

    public String getDescription() {
        return description;
    }
}
