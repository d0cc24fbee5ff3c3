/*
 * Carries a document to sign: its bytes, an optional digest value and a name. The Builder setters
 * and the constructor each clone the arrays with ArrayUtils.clone and copy the name, so later
 * changes to arrays passed in never reach a built Document. A non-null name is required, because
 * the constructor copies it with new String.
 */
package com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter;

import org.apache.commons.lang3.ArrayUtils;

public class Document {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static Builder newBuilder(final Document copy) {
        final Builder builder = new Builder();
        builder.content(ArrayUtils.clone(copy.content));
        builder.digestValue(ArrayUtils.clone(copy.digestValue));
        // copy.name cannot be null here, because the constructor throws on a null name and so no
        // Document exists without one.
        builder.name(new String(copy.name));
        return builder;
    }

    public static final class Builder {
        private byte[] content;
        private byte[] digestValue;
        private String name;

        private Builder() {
        }

        public Builder content(final byte[] content) {
            // A null argument leaves any earlier content in place instead of clearing it. By
            // contrast, digestValue(null) clears the digest, because ArrayUtils.clone returns null
            // for null.
            if (content != null) {
                this.content = ArrayUtils.clone(content);
            }
            return this;
        }

        public Builder digestValue(final byte[] digestValue) {
            this.digestValue = ArrayUtils.clone(digestValue);
            return this;
        }

        public Builder name(final String name) {
            if (name != null) {
                this.name = new String(name);
            }
            return this;
        }

        public Document build() {
            return new Document(this);
        }
    }

    private Document(final Builder builder) {
        content = ArrayUtils.clone(builder.content);
        digestValue = ArrayUtils.clone(builder.digestValue);
        // Throws NullPointerException when name(...) was never called with a non-null value.
        name = new String(builder.name);
    }

    // get
    // --------------------------------------------------------------------------------------------------------------------------------------------

    public byte[] getContent() {
        // Returns the internal array directly, so a caller that writes into it changes this
        // Document's content.
        return this.content;
    }

    public byte[] getDigestValue() {
        return this.digestValue;
    }

    public String getName() {
        return this.name;
    }

    // attributes
    // --------------------------------------------------------------------------------------------------------------------------------------------
    private final byte[] content;
    private final byte[] digestValue;
    private final String name;

}
