/*
 * Unchecked exception for signature visualisation failures, with the four standard
 * RuntimeException constructors; UnknownGlyphInFontException extends it, so catching this type
 * also catches that one.
 */
package com.ixlalor.certeurope.certsigncenter.engine.signature.exceptions;

public class SignatureVisualisationException extends RuntimeException {

    private static final long serialVersionUID = -5785538807772835745L;

    public SignatureVisualisationException() {
    }

    public SignatureVisualisationException(String message) {
        super(message);
    }

    public SignatureVisualisationException(Throwable cause) {
        super(cause);
    }

    public SignatureVisualisationException(String message, Throwable cause) {
        super(message, cause);
    }

}
