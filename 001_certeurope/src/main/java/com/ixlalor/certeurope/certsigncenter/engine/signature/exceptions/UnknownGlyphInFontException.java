/*
 * Narrower SignatureVisualisationException for glyphs that are missing from a font; callers
 * catching the parent type receive it too, and each constructor just forwards to the parent.
 */
package com.ixlalor.certeurope.certsigncenter.engine.signature.exceptions;

public class UnknownGlyphInFontException extends SignatureVisualisationException {

	private static final long serialVersionUID = -1439303268340672956L;

	public UnknownGlyphInFontException() {
	}

	public UnknownGlyphInFontException(String message) {
		super(message);
	}

	public UnknownGlyphInFontException(Throwable cause) {
		super(cause);
	}

	public UnknownGlyphInFontException(String message, Throwable cause) {
		super(message, cause);
	}

}
