/*
 * Unchecked exception raised by module wrappers, for example when reading module info fails, with
 * an optional cause.
 */
package com.ixlalor.certeurope.framework.client.pkcs11.exception;

public class PKCS11ModuleException extends RuntimeException {

    public PKCS11ModuleException(final String message) {
        super(message);
    }

    public PKCS11ModuleException(final String message, final Throwable cause) {
        super(message, cause);
    }

}
