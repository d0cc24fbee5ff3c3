package com.ixlalor.certeurope.trustedkeymanager.util.exception;

/**
 * Error during the activation of a token; the message is the name of its error code.
 */
public class ActivationException extends Exception {

    public enum ErrorCode {
        PINS_MISMATCH
    }

    public ActivationException(ErrorCode errorCode) {
        super(errorCode.toString());
    }
}
