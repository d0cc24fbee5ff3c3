package com.ixlalor.certeurope.framework.client.pkcs11.exception;

/**
 * This exception occured when a PKCS#11 error is encountered on the token
 *
 */
public class PKCS11TokenException extends RuntimeException {

    public PKCS11TokenException(final String message) {
        super(message);
    }

    public PKCS11TokenException(final String message, final Throwable cause) {
        super(message, cause);
    }

}
