/*
 * Signature PIN policy: PINs must be digits only and at least 6 long. The maximum of 16 is
 * inherited, so generate() returns 16 decimal digits.
 */
package com.ixlalor.certeurope.framework.client.pkcs11.token.idprimemd840;

import com.ixlalor.certeurope.framework.client.pkcs11.token.pinpolicy.PinPolicy;

public class SignPinPolicyIDPrimeMD840 extends PinPolicy {

	private static int SIGN_PIN_MIN_LENGTH = 6;
	private static boolean SIGN_PIN_NUMERIC_ONLY = true;

	@Override
	public int getMinLength() {
		return SIGN_PIN_MIN_LENGTH;
	}

	@Override
	public boolean isNumericOnly() {
		return SIGN_PIN_NUMERIC_ONLY;
	}
}
