/*
 * Builds IAIK PKCS#11 RSA key templates. Each public method returns a function that, given
 * RSAParams, creates a new template and sets CKA_ID only when a cka_id was passed. Both keys are
 * marked as token objects, and the role then chooses extra attributes.
 */
package com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.template;

import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;

import java.util.function.Function;

public class StandardRSATemplateGenerator extends RSATemplateGenerator {

	@Override
	public Function<RSAParams, iaik.pkcs.pkcs11.objects.Object> getPublicKeyTemplate() {
		return (params) -> getRsaPublicKey(params, null);
	}

	@Override
	public Function<RSAParams, iaik.pkcs.pkcs11.objects.Object> getPublicKeyTemplate(byte[] cka_id) {
		// The lambda captures the array reference and reads it at apply time, so changes to its
		// contents show up in templates built afterwards.
		return (params) -> getRsaPublicKey(params, cka_id);
	}

	@Override
	public Function<RSAParams, iaik.pkcs.pkcs11.objects.Object> getPrivateKeyTemplate() {
		return (params) -> getRsaPrivateKey(params, null);
	}

	@Override
	public Function<RSAParams, iaik.pkcs.pkcs11.objects.Object> getPrivateKeyTemplate(byte[] cka_id) {
		return (params) -> getRsaPrivateKey(params, cka_id);
	}

	private static RSAPrivateKey getRsaPrivateKey(RSAParams params, byte[] cka_id) {
		RSAPrivateKey template = new RSAPrivateKey();
		template.getToken().setBooleanValue(Boolean.TRUE);
		if (cka_id != null) {
			template.getId().setByteArrayValue(cka_id);
		}
		// A null role throws NullPointerException here. STANDARD marks the private key sensitive
		// and private, while QUALIFIED enables signing and disables unwrapping without setting
		// those two flags.
		switch (params.getRole()) {
		case STANDARD:
			template.getSensitive().setBooleanValue(Boolean.TRUE);
			template.getPrivate().setBooleanValue(Boolean.TRUE);
			break;
		case QUALIFIED:
			template.getSign().setBooleanValue(Boolean.TRUE);
			template.getUnwrap().setBooleanValue(Boolean.FALSE);
		default:
			break;
		}
		return template;
	}

	private static RSAPublicKey getRsaPublicKey(RSAParams params, byte[] cka_id) {
		RSAPublicKey template = new RSAPublicKey();
		// The modulus size comes from the length the strategy parsed from the key algorithm.
		template.getModulusBits().setLongValue(new Long(params.getLength()));
		byte publicExponentBytes[] = { (byte) 0x01, (byte) 0x00, (byte) 0x01 };
		template.getPublicExponent().setByteArrayValue(publicExponentBytes);
		if (cka_id != null) {
			template.getId().setByteArrayValue(cka_id);
		}
		template.getToken().setBooleanValue(Boolean.TRUE);
		// Only QUALIFIED limits the public key to verification by disabling encrypt and wrap;
		// STANDARD leaves those attributes unset. A null role throws NullPointerException here.
		if (params.getRole().equals(KeyRole.QUALIFIED)) {
			template.getVerify().setBooleanValue(Boolean.TRUE);
			template.getEncrypt().setBooleanValue(Boolean.FALSE);
			template.getWrap().setBooleanValue(Boolean.FALSE);
		}
		return template;
	}

}
