/*
 * Supplies separate PIN policies for the user PIN and the signing PIN.
 */
package com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.pinpolicy;

public interface IPinPolicyProvider {
	
	IPinPolicy getUserPinPolicy();
	IPinPolicy getSignPinPolicy();
}
