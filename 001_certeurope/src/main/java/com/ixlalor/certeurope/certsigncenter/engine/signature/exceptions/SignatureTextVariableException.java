/*
 * Unchecked exception whose only constructor takes the cause to wrap, so it needs no throws
 * clause.
 */
package com.ixlalor.certeurope.certsigncenter.engine.signature.exceptions;

public class SignatureTextVariableException extends RuntimeException {

	private static final long serialVersionUID = 1352823856537479517L;

	public SignatureTextVariableException(Throwable cause) {
		super(cause);
	}

}
