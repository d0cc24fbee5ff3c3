/*
 * DSSException subtype that carries a message and an optional cause.
 */
package com.ixlalor.certeurope.certsigncenter.engine.signature.exceptions;

import eu.europa.esig.dss.model.DSSException;

public class DSSExternalResourceException extends DSSException{

	private static final long serialVersionUID = 8290929546359871166L;

	/**
	 * Package-private, so only code in this package can create one without a message.
	 */
	DSSExternalResourceException() {
	}

	public DSSExternalResourceException(String message) {
		super(message);
	}

	public DSSExternalResourceException(String message, Throwable cause) {
		super(message, cause);
	}
	
}
