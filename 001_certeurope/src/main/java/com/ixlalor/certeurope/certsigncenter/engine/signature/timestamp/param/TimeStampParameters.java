/*
 * Holds the settings of one timestamp server: URL, provider, OAuth client id and secret, token
 * endpoint and timeout. An instance is built once through the nested Builder and read through
 * getters. The fields have no setters, so a built instance does not change. equals and hashCode
 * cover all six fields, so instances compare by value.
 */
package com.ixlalor.certeurope.certsigncenter.engine.signature.timestamp.param;

import java.util.Objects;

/**
 * Immutable class containing the parameters of one timestamp server.
 */
public class TimeStampParameters {

    private String url;
    private TSPProvider provider;
    private String clientId;
    private String clientSecret;
    private String tokenEndpoint;
    private long timeout;

    /**
     * Copies the builder's fields, so later calls on the same builder do not affect an instance
     * already built.
     */
    private TimeStampParameters(Builder builder) {
        url = builder.url;
        provider = builder.provider;
        clientId = builder.clientId;
        clientSecret = builder.clientSecret;
        tokenEndpoint = builder.tokenEndpoint;
        timeout = builder.timeout;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Each setter returns the builder for chaining. A field that is never set stays null, or 0 for
     * timeout.
     */
    public static final class Builder {
        private String url;
        private TSPProvider provider;
        private String clientId;
        private String clientSecret;
        private String tokenEndpoint;
        private long timeout;

        private Builder() {
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder provider(TSPProvider provider) {
            this.provider = provider;
            return this;
        }

        public Builder clientId(String clientId) {
            this.clientId = clientId;
            return this;
        }

        public Builder clientSecret(String clientSecret) {
            this.clientSecret = clientSecret;
            return this;
        }

        public Builder tokenEndpoint(String tokenEndpoint) {
            this.tokenEndpoint = tokenEndpoint;
            return this;
        }

        /**
         * @param timeout the connect, read and write timeout of the InfoCert calls, in milliseconds
         * @return this builder
         */
        public Builder timeout(long timeout) {
            this.timeout = timeout;
            return this;
        }

        /**
         * build checks nothing: a builder given only a url yields parameters whose provider is
         * null.
         */
        public TimeStampParameters build() {
            return new TimeStampParameters(this);
        }
    }

    public String getUrl() {
        return url;
    }

    public TSPProvider getProvider() {
        return provider;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getTokenEndpoint() {
        return tokenEndpoint;
    }

    public long getTimeout() {
        return timeout;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TimeStampParameters)) {
            return false;
        }
        TimeStampParameters that = (TimeStampParameters) o;
        // timeout is compared as a primitive and provider by identity, since enum constants are
        // unique. For example, two sets that differ only in timeout, 5000 versus 10000, are
        // unequal.
        return timeout == that.timeout && Objects.equals(url, that.url) && provider == that.provider
                && Objects.equals(clientId, that.clientId) && Objects.equals(clientSecret, that.clientSecret)
                && Objects.equals(tokenEndpoint, that.tokenEndpoint);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, so equal instances get equal hash
        // codes; timeout is boxed to a Long.
        return Objects.hash(url, provider, clientId, clientSecret, tokenEndpoint, timeout);
    }
}
