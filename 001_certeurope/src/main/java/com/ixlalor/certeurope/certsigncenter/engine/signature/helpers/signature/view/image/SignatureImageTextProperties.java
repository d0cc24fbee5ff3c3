/*
 * Holds the text settings for a signature image: colour, font size, font family and font style.
 * Instances are made only through the nested Builder, and have no setters once built.
 * newBuilder(copy) preloads a builder from an existing instance so a variant can be made by
 * overriding only some values. getFontValueForIM combines family and style into one hyphenated
 * font name.
 */
package com.ixlalor.certeurope.certsigncenter.engine.signature.helpers.signature.view.image;

import com.ixlalor.certeurope.commons.data.enumeration.FontFamily;
import com.ixlalor.certeurope.commons.data.enumeration.FontStyle;

import org.springframework.util.Assert;

public class SignatureImageTextProperties {
    private Integer signatureTextColor;
    private Float signatureTextFontSize;
    private FontFamily fontFamily;
    private FontStyle fontStyle;

    /**
     * Fields are read from the builder once, at build time, so later changes to the same builder
     * do not reach an already built instance.
     */
    private SignatureImageTextProperties(Builder builder) {
        signatureTextColor = builder.signatureTextColor;
        signatureTextFontSize = builder.signatureTextFontSize;
        fontFamily = builder.fontFamily;
        fontStyle = builder.fontStyle;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * The copy's four values are moved into a fresh builder, so calls on that builder before
     * build() override only the fields they set.
     */
    public static Builder newBuilder(SignatureImageTextProperties copy) {
        Builder builder = new Builder();
        builder.signatureTextColor = copy.signatureTextColor;
        builder.signatureTextFontSize = copy.signatureTextFontSize;
        builder.fontFamily = copy.fontFamily;
        builder.fontStyle = copy.fontStyle;
        return builder;
    }

    public static final class Builder {
        private Integer signatureTextColor;
        private Float signatureTextFontSize;
        private FontFamily fontFamily;
        private FontStyle fontStyle;

        private Builder() {
        }

        public Builder signatureTextColor(Integer val) {
            signatureTextColor = val;
            return this;
        }

        public Builder signatureTextFontSize(Float val) {
            signatureTextFontSize = val;
            return this;
        }

        public Builder fontFamily(FontFamily val) {
            fontFamily = val;
            return this;
        }

        public Builder fontStyle(FontStyle val) {
            fontStyle = val;
            return this;
        }

        public SignatureImageTextProperties build() {
            return new SignatureImageTextProperties(this);
        }
    }

    public Integer getSignatureTextColor() {
        return signatureTextColor;
    }

    public Float getSignatureTextFontSize() {
        return signatureTextFontSize;
    }

    public FontFamily getFontFamily() {
        return fontFamily;
    }

    public FontStyle getFontStyle() {
        return fontStyle;
    }

    /**
     * Font family must be set, or Spring's Assert throws IllegalArgumentException; the name is the
     * family text, plus a style suffix only when the style is not Normal.
     */
    public String getFontValueForIM() {
        Assert.notNull(this.fontFamily, "FontFamily cannot be null");
        StringBuilder result = new StringBuilder();
        result.append(this.fontFamily);
        if (this.fontStyle != FontStyle.Normal) {
            // Underscores in the style's constant name become hyphens, so a style named
            // Bold_Italic would add "-Bold-Italic" after the family.
            result.append('-').append(this.fontStyle.name().replaceAll("_", "-"));
        }
        return result.toString();
    }
}
