package com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Immutable class representing the document to be signed/verified. It contains the byte array of the document and some
 * information about it.
 */
public class Document {
    private final byte[] content;
    private final byte[] digestValue;
    private final String digestAlgo;
    private final String name;

    private Document(Builder builder) {
        content = ArrayUtils.clone(builder.content);
        digestValue = ArrayUtils.clone(builder.digestValue);
        name = builder.name;
        digestAlgo = builder.digestAlgo;
    }

    /**
     * Returns builder to build Document.
     *
     * @return created builder
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Returns builder to build Document.
     *
     * @return created builder
     */
    public static Builder newBuilder(Document copy) {
        return new Document.Builder().content(ArrayUtils.clone(copy.content))
                .digestValue(ArrayUtils.clone(copy.digestValue)).name(copy.name).digestAlgo(copy.digestAlgo);
    }

    public byte[] getContent() {
        return content;
    }

    public byte[] getDigestValue() {
        return digestValue;
    }

    public String getDigestAlgo() {
        return digestAlgo;
    }

    public String getName() {
        return name;
    }

    /**
     * Builder to build Document.
     */
    public static final class Builder {
        private byte[] content;
        private byte[] digestValue;
        private String digestAlgo;
        private String name;

        private Builder() {
        }

        public Builder content(byte[] content) {
            this.content = ArrayUtils.clone(content);

            return this;
        }

        public Builder digestValue(byte[] digestValue) {
            this.digestValue = ArrayUtils.clone(digestValue);
            return this;
        }

        public Builder digestAlgo(String digestAlgo) {
            this.digestAlgo = digestAlgo;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        /**
         * Builds document.
         *
         * @return built document
         */
        public Document build() {
            return new Document(this);
        }
    }
}
