/*
 * Unchecked exception that only wraps an underlying cause, so callers can propagate it without a
 * throws clause.
 */
package com.ixlalor.certeurope.certsigncenter.engine.signature.exceptions;

public class Pkcs11ModuleException extends RuntimeException {

	private static final long serialVersionUID = 3725860973449099175L;

	public Pkcs11ModuleException(Throwable cause) {
		super(cause);
	}

}
