/*
 * Gathers what is needed to draw a visible signature on a PDF: image bytes, text and its image
 * text properties, page and position, signer name, location, reason, a preferred size, a target
 * field name and extra text lines. Instances come only from the nested Builder, whose setters each
 * store one value and return the builder. build() copies all twelve fields into a new instance
 * that has getters but no setters. newBuilder(copy) seeds a builder from an existing instance, so
 * a variant can be made by overriding a few values.
 */
package com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter;

import com.ixlalor.certeurope.certsigncenter.engine.signature.helpers.signature.view.image.SignatureImageTextProperties;

import java.util.List;

public class PDFSignatureVisualisationParameters {
    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Copies references rather than contents. The image byte array, the text properties and the
     * lines list are shared by the original and any instance built from this builder, so an
     * in-place change to one shows in both.
     */
    public static Builder newBuilder(final PDFSignatureVisualisationParameters copy) {
        final Builder builder = new Builder();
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
        builder.lines = copy.lines;
        return builder;
    }

    /**
     * Unset numeric fields keep Java defaults: position 0.0, page 0 and preferred size 0. Unset
     * object fields stay null, and build() checks none of them.
     */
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
        private List<PDFSignatureTextLineParameters> lines;

        private Builder() {
        }

        /**
         * Keeps the caller's array without copying it, so later writes to that array change the
         * image held by the built parameters.
         */
        public Builder signatureImageContent(final byte[] signatureImageContent) {
            this.signatureImageContent = signatureImageContent;
            return this;
        }

        public Builder signatureText(final String signatureText) {
            this.signatureText = signatureText;
            return this;
        }

        public Builder signatureImageTextProperties(final SignatureImageTextProperties signatureImageTextProperties) {
            this.signatureImageTextProperties = signatureImageTextProperties;
            return this;
        }

        public Builder signaturePosX(final float signaturePosX) {
            this.signaturePosX = signaturePosX;
            return this;
        }

        public Builder signaturePosY(final float signaturePosY) {
            this.signaturePosY = signaturePosY;
            return this;
        }

        /**
         * No range check is made here, so 0 or a negative page is passed through to build()
         * unchanged.
         */
        public Builder signaturePage(final int signaturePage) {
            this.signaturePage = signaturePage;
            return this;
        }

        public Builder signerName(final String signerName) {
            this.signerName = signerName;
            return this;
        }

        public Builder signerLocation(final String signerLocation) {
            this.signerLocation = signerLocation;
            return this;
        }

        public Builder signatureReason(final String signatureReason) {
            this.signatureReason = signatureReason;
            return this;
        }

        public Builder preferredSize(final int preferredSize) {
            this.preferredSize = preferredSize;
            return this;
        }

        public Builder signatureFieldName(final String signatureFieldName) {
            this.signatureFieldName = signatureFieldName;
            return this;
        }

        /**
         * The list reference is kept as is, so adding or removing lines afterwards changes the
         * list held by every instance built from this builder.
         */
        public Builder lines(final List<PDFSignatureTextLineParameters> lines) {
            this.lines = lines;
            return this;
        }

        /**
         * Each call returns a new instance with the builder's current values. One builder can
         * therefore produce several parameter sets that differ only in the fields changed between
         * calls.
         */
        public PDFSignatureVisualisationParameters build() {
            return new PDFSignatureVisualisationParameters(this);
        }
    }

    /**
     * Assigns field by field from the builder. A field added to the Builder must also be copied
     * here and in newBuilder(copy), or it is silently dropped.
     */
    private PDFSignatureVisualisationParameters(final Builder builder) {
        signatureImageContent = builder.signatureImageContent;
        signatureText = builder.signatureText;
        signatureImageTextProperties = builder.signatureImageTextProperties;
        signaturePosX = builder.signaturePosX;
        signaturePosY = builder.signaturePosY;
        signaturePage = builder.signaturePage;
        signerName = builder.signerName;
        signerLocation = builder.signerLocation;
        signatureReason = builder.signatureReason;
        preferredSize = builder.preferredSize;
        signatureFieldName = builder.signatureFieldName;
        lines = builder.lines;
    }

    // get
    // --------------------------------------------------------------------------------------------------------------------------------------------

    public byte[] getSignatureImageContent() {
        return this.signatureImageContent;
    }

    public String getSignatureText() {
        return this.signatureText;
    }

    public SignatureImageTextProperties getSignatureImageTextProperties() {
        return this.signatureImageTextProperties;
    }

    public float getSignaturePosX() {
        return this.signaturePosX;
    }

    public float getSignaturePosY() {
        return this.signaturePosY;
    }

    public int getSignaturePage() {
        return this.signaturePage;
    }

    public String getSignerName() {
        return this.signerName;
    }

    public String getSignerLocation() {
        return this.signerLocation;
    }

    public String getSignatureReason() {
        return this.signatureReason;
    }

    public int getPreferredSize() {
        return this.preferredSize;
    }

    public String getSignatureFieldName() {
        return this.signatureFieldName;
    }

    /**
     * Returns the stored list itself, which is null when lines(...) was never called.
     */
    public List<PDFSignatureTextLineParameters> getLines() {
        return this.lines;
    }

    // attributes
    // --------------------------------------------------------------------------------------------------------------------------------------------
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
    private List<PDFSignatureTextLineParameters> lines;

}
