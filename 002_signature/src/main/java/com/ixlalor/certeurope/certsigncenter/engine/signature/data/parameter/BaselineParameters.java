/*
 * Wraps a single Policy, set through a Builder, and build() accepts a missing Policy, leaving it
 * null. newBuilder(copy) starts a builder with the same Policy reference, so both objects refer to
 * one Policy instance.
 */
package com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter;

public class BaselineParameters {
    private Policy policy;

    private BaselineParameters(Builder builder) {
        this.policy = builder.policy;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static Builder newBuilder(BaselineParameters copy) {
        Builder builder = new Builder();
        builder.policy = copy.policy;
        return builder;
    }

    public static final class Builder {
        private Policy policy;

        private Builder() {
        }

        public Builder policy(Policy policy) {
            this.policy = policy;
            return this;
        }

        public BaselineParameters build() {
            return new BaselineParameters(this);
        }
    }
}
