/*
 * Key role that selects which usage and protection attributes the RSA templates set.
 */
package com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.template;

public enum KeyRole {
	STANDARD,
	QUALIFIED
}
