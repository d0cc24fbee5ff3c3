/*
 * Unchecked exception that carries a PKCS11Service.Error, using its text as the message and
 * keeping its numeric code for getCode.
 */
package com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.exception;

import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.service.PKCS11Service;

public class PKCS11ServiceException extends RuntimeException
{
	private final long code;
	
	public PKCS11ServiceException(PKCS11Service.Error error)
	{
		// A null error gives the message "null", and the next line then throws
		// NullPointerException.
		super(String.valueOf(error));
		this.code = error.getCode();
	}
	
	public PKCS11ServiceException(PKCS11Service.Error error, Exception e)
	{
		super(String.valueOf(error));
		this.code = error.getCode();
	}
	
	public long getCode()
	{
		return code;
	}

	
}
