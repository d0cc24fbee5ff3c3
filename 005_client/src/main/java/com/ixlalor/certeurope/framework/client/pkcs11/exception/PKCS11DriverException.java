/*
 * Unchecked exception for driver failures, carrying a message and optionally the underlying cause.
 */
package com.ixlalor.certeurope.framework.client.pkcs11.exception;

public class PKCS11DriverException extends RuntimeException {

    public PKCS11DriverException(final String message) {
        super(message);
    }

    public PKCS11DriverException(final String message, final Throwable cause) {
        super(message, cause);
    }

}
