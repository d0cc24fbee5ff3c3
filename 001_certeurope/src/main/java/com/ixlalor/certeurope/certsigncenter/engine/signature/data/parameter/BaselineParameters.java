/*
 * Holds the signature policy for a baseline signature, set only through the nested Builder and
 * read through a getter with no setter. newBuilder() starts empty, newBuilder(copy) seeds a
 * builder from an existing instance, and build() takes the builder's current policy.
 */
package com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter;

public class BaselineParameters {

    public static Builder newBuilder() {
        return new Builder();
    }

    public static Builder newBuilder(final BaselineParameters copy) {
        final Builder builder = new Builder();
        // Copies the reference, so the original and any instance built from this builder share the
        // same Policy object.
        builder.policy = copy.policy;
        return builder;
    }

    public static final class Builder {
        private Policy policy;

        private Builder() {
        }

        public Builder policy(final Policy policy) {
            this.policy = policy;
            return this;
        }

        /**
         * Can be called more than once, and each call returns a new instance holding whatever
         * policy is set at that moment, which may be null.
         */
        public BaselineParameters build() {
            return new BaselineParameters(this);
        }
    }

    private BaselineParameters(final Builder builder) {
        policy = builder.policy;
    }

    // get
    // --------------------------------------------------------------------------------------------------------------------------------------------

    public Policy getPolicy() {
        return this.policy;
    }

    // attributes
    // --------------------------------------------------------------------------------------------------------------------------------------------

    private Policy policy;

}
