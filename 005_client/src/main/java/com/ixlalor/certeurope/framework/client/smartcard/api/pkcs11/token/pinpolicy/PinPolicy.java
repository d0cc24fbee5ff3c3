package com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.pinpolicy;

import java.math.BigInteger;
import java.security.SecureRandom;

public abstract class PinPolicy implements IPinPolicy {
	
	private static int MIN_LENGTH = 4;
    private static int MAX_LENGTH = 16;
    private static boolean NUMERIC_ONLY = false;
    private static SecureRandom gen = new SecureRandom();
	
	@Override
	public int getMinLength() {
		return MIN_LENGTH;
	}

	@Override
	public int getMaxLength() {
		return MAX_LENGTH;
	}

	@Override
	public boolean isNumericOnly() {
		return NUMERIC_ONLY;
	}

	@Override
	public boolean validate(String pin) {
		// A null pin throws here rather than returning false.
		int pinLength = pin.length();
		if (pinLength < getMinLength() || pinLength > getMaxLength()) {
			return false;
		}
		if (isNumericOnly() && !pin.chars().allMatch(Character::isDigit)) {
			return false;
		}
		return true;
	}

	@Override
	public String generate() {
		// Radix 32 draws from digits and lowercase a to v. Going through the getters lets subclass
		// overrides apply here and in validate.
		int radix = isNumericOnly() ? 10 : 32;
		return getRandom(radix, getMaxLength());
	}
	
	/**
	 * Generates a random string based on a secure random generator.
	 * 
	 * @param radix the radix of the characters (e.g. radix=10 returns only numerical chars)
	 * @param length the length of the result String
	 * @return the generated string
	 */
	public static String getRandom(int radix, int length) {
		// 130 random bits give at most 26 base-32 characters or 40 decimal digits, so the length
		// must stay within that for the radix used.
		return new BigInteger(130, gen).toString(radix).substring(0, length);
	}

}
