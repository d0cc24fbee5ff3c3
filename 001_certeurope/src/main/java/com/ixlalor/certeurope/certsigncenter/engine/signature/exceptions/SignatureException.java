/*
 * Unchecked wrapper around a cause; EuropaDssHelper throws it whenever a DSSException occurs.
 */
package com.ixlalor.certeurope.certsigncenter.engine.signature.exceptions;

public class SignatureException extends RuntimeException {

	private static final long serialVersionUID = -2233503924482594485L;

	public SignatureException(Throwable cause) {
		super(cause);
	}

}
