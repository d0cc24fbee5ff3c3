package com.ixlalor.certeurope.framework.client.pkcs11.token.pinpolicy;

/**
 * An interface abstracting PIN policies of different token types
 */
public interface IPinPolicy {

	/**
	 * Returns a minimum length of PIN this token specifies
	 * 
	 */
	public int getMinLength();

	/**
	 * Returns a maximum length of PIN this token specifies
	 * 
	 */
	public int getMaxLength();

	/**
	 * Returns true if the PIN must contain only numbers
	 */
	public boolean isNumericOnly();

	/**
	 * Validates a pin based on the specified token pin policy
	 */
	public boolean validate(String pin);

	/**
	 * Generates a random PIN based on the specified token pin policy
	 */
	public String generate();
}
