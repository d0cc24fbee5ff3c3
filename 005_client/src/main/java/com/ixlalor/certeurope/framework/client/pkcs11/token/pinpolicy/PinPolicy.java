package com.ixlalor.certeurope.framework.client.pkcs11.token.pinpolicy;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * {@link IPinPolicy} implementation (contains PIN length boundaries and common PIN generator)
 */
public abstract class PinPolicy implements IPinPolicy {

	private static int MIN_LENGTH = 4;
	private static int MAX_LENGTH = 16;
	private static boolean NUMERIC_ONLY = false;

	private static SecureRandom gen = new SecureRandom();

	/**
	 * Return minimum length of PIN based on the pin policy specification
	 */
	@Override
	public int getMinLength() {
		return MIN_LENGTH;
	}

	/**
	 * Return maximum length of PIN based on the pin policy specification
	 */
	@Override
	public int getMaxLength() {
		return MAX_LENGTH;
	}

	/**
	 * Returns true if the PIN must contain only numbers based on the pin policy specification
	 */
	@Override
	public boolean isNumericOnly() {
		return NUMERIC_ONLY;
	}

	/**
	 * Validates a pin based on the pin policy specification
	 */
	@Override
	public boolean validate(String pin) {
		int pinLength = pin.length();
		return pinLength >= getMinLength() && pinLength <= getMaxLength()
				&& (!isNumericOnly() || pin.chars().allMatch(c -> c >= '0' && c <= '9'));
	}

	/**
	 * Generates a random pin of maxLength characters, in base 10 if numeric only, base 32 otherwise
	 */
	@Override
	public String generate() {
		int radix = isNumericOnly() ? 10 : 32;
		return getRandom(radix, getMaxLength());
	}

	public static String getRandom(int radix, int length) {
		return new BigInteger(130, gen).toString(radix).substring(0, length);
	}

}
