package com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter;

import com.ixlalor.certeurope.certsigncenter.engine.signature.helpers.signature.view.image.SignatureImageTextProperties;

/**
 * Carries the settings for drawing a visible signature on a PDF page: image bytes, text and its
 * SignatureImageTextProperties, an x/y position, page number, signer name, location, reason,
 * preferred size and field name. Values are set through the Builder and read through getters.
 * Nothing is validated, and any setting left out keeps Java's default, null for references and 0
 * for numbers. Unlike Document, the image array and other references are stored as given, never
 * copied, so the builder, the built object and the caller share them.
 */
public class PDFSignatureVisualisationParameters {
    /**
     * Same array the caller passed to signatureImageContent; changing it afterwards changes this
     * object's image.
     */
    private byte[] signatureImageContent;
    private String signatureText;
    private SignatureImageTextProperties signatureImageTextProperties;
    private float signaturePosX;
    private float signaturePosY;
    private int signaturePage;
    private String signerName;
    private String signerLocation;
    private String signatureReason;
    private int preferredSize;
    private String signatureFieldName;

    /**
     * Copies each builder field once, so builder changes after build() do not affect this object,
     * except through the shared array or properties object.
     */
    private PDFSignatureVisualisationParameters(Builder builder) {
        this.signatureImageContent = builder.signatureImageContent;
        this.signatureText = builder.signatureText;
        this.signatureImageTextProperties = builder.signatureImageTextProperties;
        this.signaturePosX = builder.signaturePosX;
        this.signaturePosY = builder.signaturePosY;
        this.signaturePage = builder.signaturePage;
        this.signerName = builder.signerName;
        this.signerLocation = builder.signerLocation;
        this.signatureReason = builder.signatureReason;
        this.preferredSize = builder.preferredSize;
        this.signatureFieldName = builder.signatureFieldName;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Gives a builder preset with every value of copy, letting a caller change one setting, e.g.
     * newBuilder(p).signaturePage(2).build(), while p keeps its page; both still share the image
     * array and text properties.
     */
    public static Builder newBuilder(PDFSignatureVisualisationParameters copy) {
        Builder builder = new Builder();
        builder.signatureImageContent = copy.signatureImageContent;
        builder.signatureText = copy.signatureText;
        builder.signatureImageTextProperties = copy.signatureImageTextProperties;
        builder.signaturePosX = copy.signaturePosX;
        builder.signaturePosY = copy.signaturePosY;
        builder.signaturePage = copy.signaturePage;
        builder.signerName = copy.signerName;
        builder.signerLocation = copy.signerLocation;
        builder.signatureReason = copy.signatureReason;
        builder.preferredSize = copy.preferredSize;
        builder.signatureFieldName = copy.signatureFieldName;
        return builder;
    }

    public static final class Builder {
        private byte[] signatureImageContent;
        private String signatureText;
        private SignatureImageTextProperties signatureImageTextProperties;
        private float signaturePosX;
        private float signaturePosY;
        private int signaturePage;
        private String signerName;
        private String signerLocation;
        private String signatureReason;
        private int preferredSize;
        private String signatureFieldName;

        private Builder() {
        }

        public Builder signatureImageContent(byte[] signatureImageContent) {
            this.signatureImageContent = signatureImageContent;
            return this;
        }

        public Builder signatureText(String signatureText) {
            this.signatureText = signatureText;
            return this;
        }

        public Builder signatureImageTextProperties(SignatureImageTextProperties signatureImageTextProperties) {
            this.signatureImageTextProperties = signatureImageTextProperties;
            return this;
        }

        /**
         * Any float is taken, including negative values; if this is never called the position
         * stays 0.0.
         */
        public Builder signaturePosX(float signaturePosX) {
            this.signaturePosX = signaturePosX;
            return this;
        }

        public Builder signaturePosY(float signaturePosY) {
            this.signaturePosY = signaturePosY;
            return this;
        }

        /**
         * Any int is taken as is; when unset the page is 0.
         */
        public Builder signaturePage(int signaturePage) {
            this.signaturePage = signaturePage;
            return this;
        }

        public Builder signerName(String signerName) {
            this.signerName = signerName;
            return this;
        }

        public Builder signerLocation(String signerLocation) {
            this.signerLocation = signerLocation;
            return this;
        }

        public Builder signatureReason(String signatureReason) {
            this.signatureReason = signatureReason;
            return this;
        }

        /**
         * If never set, the preferred size is 0.
         */
        public Builder preferredSize(int preferredSize) {
            this.preferredSize = preferredSize;
            return this;
        }

        public Builder signatureFieldName(String signatureFieldName) {
            this.signatureFieldName = signatureFieldName;
            return this;
        }

        /**
         * Can be called repeatedly; each call makes a new object from the builder's current
         * values.
         */
        public PDFSignatureVisualisationParameters build() {
            return new PDFSignatureVisualisationParameters(this);
        }
    }

    /**
     * Returns the held array itself, or null if no image was set.
     */
    public byte[] getSignatureImageContent() {
        return signatureImageContent;
    }

    /**
     * Null when no text was set.
     */
    public String getSignatureText() {
        return signatureText;
    }

    public SignatureImageTextProperties getSignatureImageTextProperties() {
        return signatureImageTextProperties;
    }

    public float getSignaturePosX() {
        return signaturePosX;
    }

    public float getSignaturePosY() {
        return signaturePosY;
    }

    public int getSignaturePage() {
        return signaturePage;
    }

    public String getSignerName() {
        return signerName;
    }

    public String getSignerLocation() {
        return signerLocation;
    }

    public String getSignatureReason() {
        return signatureReason;
    }

    public int getPreferredSize() {
        return preferredSize;
    }

    /**
     * Null unless signatureFieldName was called with a value.
     */
    public String getSignatureFieldName() {
        return signatureFieldName;
    }
}
