/*
 * Fixes RSAParams as input; the strategy factory looks generators up by this class.
 */
package com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.template;

public abstract class RSATemplateGenerator implements TemplateGenerator<RSAParams> {
	// intentionnaly empty
}
