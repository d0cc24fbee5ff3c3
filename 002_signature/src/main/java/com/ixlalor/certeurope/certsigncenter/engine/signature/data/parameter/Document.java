/*
 * Holds a document's content bytes, a digest value and a name, built through a Builder. Arrays are
 * cloned as they enter the builder and again in the constructor, so later changes to the caller's
 * arrays never reach a built Document.
 */
package com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter;

import org.apache.commons.lang.ArrayUtils;

public class Document {
    private final byte[] content;
    private final byte[] digestValue;
    private final String name;

    private Document(Builder builder) {
        this.content = ArrayUtils.clone(builder.content);
        this.digestValue = ArrayUtils.clone(builder.digestValue);
        // Requires a name: build() throws NullPointerException if name() was never given a
        // non-null value.
        this.name = new String(builder.name);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static Builder newBuilder(Document copy) {
        return new Builder()
                .content(ArrayUtils.clone(copy.content))
                .digestValue(ArrayUtils.clone(copy.digestValue))
                .name(new String(copy.name));
    }

    public static final class Builder {
        private byte[] content;
        private byte[] digestValue;
        private String name;

        private Builder() {
        }

        public Builder content(byte[] content) {
            // A null content is ignored and keeps any earlier value, whereas digestValue(null)
            // resets the digest to null.
            if (content != null) {
                this.content = ArrayUtils.clone(content);
            }
            return this;
        }

        public Builder digestValue(byte[] digestValue) {
            this.digestValue = ArrayUtils.clone(digestValue);
            return this;
        }

        public Builder name(String name) {
            if (name != null) {
                this.name = new String(name);
            }
            return this;
        }

        public Document build() {
            return new Document(this);
        }
    }

    public byte[] getContent() {
        return content;
    }

    public byte[] getDigestValue() {
        return digestValue;
    }

    public String getName() {
        return name;
    }
}
