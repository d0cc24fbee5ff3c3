/*
 * Unchecked exception built from a PKCS11Module.Error. Its message is the error's constant name
 * through String.valueOf, and getCode returns that error's numeric code widened to long.
 */
package com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.exception;

import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.module.PKCS11Module;

public class PKCS11ModuleException extends RuntimeException
{
	private final long code;
	
	public PKCS11ModuleException(PKCS11Module.Error error)
	{
		super(String.valueOf(error));
		this.code = error.getCode();
	}
	
	public PKCS11ModuleException(PKCS11Module.Error error, Exception e)
	{
		super(String.valueOf(error), e);
		this.code = error.getCode();
	}
	
	public long getCode()
	{
		return code;
	}

	
}
