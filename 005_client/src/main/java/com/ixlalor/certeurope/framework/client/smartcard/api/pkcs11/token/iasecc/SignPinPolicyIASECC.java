package com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.iasecc;

import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.pinpolicy.PinPolicy;

public class SignPinPolicyIASECC extends PinPolicy {

	private static int SIGN_PIN_MIN_LENGTH = 6;
	private static boolean SIGN_PIN_NUMERIC_ONLY = true;

	public int getPinMinLength() {
		return SIGN_PIN_MIN_LENGTH;
	}

	public boolean isSignPinNumericOnly() {
		return SIGN_PIN_NUMERIC_ONLY;
	}

}
