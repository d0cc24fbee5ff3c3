/*
 * Describes one line of text in a PDF signature appearance: its content, font, size, colour and
 * position. Each chained setter stores a value and returns this, so a line can be set up in one
 * expression and read back through the getters.
 */
package com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter;

import com.ixlalor.certeurope.certsigncenter.engine.signature.data.enumeration.PDFFont;

public class PDFSignatureTextLineParameters {

	/**
	 * Stored as a primitive int, so a line whose colour is never set reads back as 0.
	 */
	public PDFSignatureTextLineParameters textLineColor(int textLineColor) {
		this.textLineColor = textLineColor;

		return this;
	}

	public PDFSignatureTextLineParameters textLineFontSize(
			Float textLineFontSize) {
		this.textLineFontSize = textLineFontSize;

		return this;
	}

	public PDFSignatureTextLineParameters textLineFont(PDFFont textLineFont) {
		this.textLineFont = textLineFont;

		return this;
	}

	public PDFSignatureTextLineParameters textLineContent(
			String textLineContent) {
		this.textLineContent = textLineContent;

		return this;
	}

	public PDFSignatureTextLineParameters textLinePosX(Float textLinePosX) {
		this.textLinePosX = textLinePosX;

		return this;
	}

	public PDFSignatureTextLineParameters textLinePosY(Float textLinePosY) {
		this.textLinePosY = textLinePosY;

		return this;
	}

	// get
	// --------------------------------------------------------------------------------------------------------------------------------------------
	public int getTextLineColor() {
		return this.textLineColor;
	}

	public Float getTextLineFontSize() {
		return this.textLineFontSize;
	}

	public PDFFont getTextLineFont() {
		return this.textLineFont;
	}

	public String getTextLineContent() {
		return this.textLineContent;
	}

	/**
	 * Unboxes the stored Float, so if textLinePosX was never set, or was set to null, this throws
	 * NullPointerException. The same holds for getTextLinePosY, so both positions must be set
	 * before the line is read.
	 */
	public float getTextLinePosX() {
		return this.textLinePosX;
	}

	public float getTextLinePosY() {
		return this.textLinePosY;
	}

	// attributes
	// --------------------------------------------------------------------------------------------------------------------------------------------

	private int textLineColor;
	private Float textLineFontSize;
	private PDFFont textLineFont;
	private String textLineContent;
	private Float textLinePosX;
	private Float textLinePosY;
}
