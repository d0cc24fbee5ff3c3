package com.ixlalor.certeurope.framework.client.pkcs11.token.pinpolicy;

/**
 * An interface implemented by the supported tokens (as an abstract factory of pin policies available for these tokens)
 */
public interface IPinPolicyProvider {

	public IPinPolicy getUserPinPolicy();

	public IPinPolicy getSignPinPolicy();
}
