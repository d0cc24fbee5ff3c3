package com.ixlalor.certeurope.trustedkeymanager.util.exception;

/**
 * Error while detecting which tokens are valid.
 */
public class TokenDetectionException extends Exception {

    public TokenDetectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
