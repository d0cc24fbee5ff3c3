/*
 * Exposes PIN length bounds and a numeric-only flag, checks a PIN and generates one.
 */
package com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.pinpolicy;

public interface IPinPolicy {
	
	int getMinLength();
	int getMaxLength();
	boolean isNumericOnly();
	boolean validate(String pin);
	String generate();
}
