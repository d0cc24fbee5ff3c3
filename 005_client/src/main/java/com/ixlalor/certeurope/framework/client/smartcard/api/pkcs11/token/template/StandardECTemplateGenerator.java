/*
 * Builds IAIK PKCS#11 templates for an EC key pair stored on the token. Each getter returns a
 * function that creates a fresh template on every call. Public templates carry the DER-encoded
 * named curve chosen from ECParams length. Both keys are token objects, and only the private key
 * is marked private. CKA_ID is set only when one is given.
 */
package com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.template;

import iaik.pkcs.pkcs11.objects.ECDSAPrivateKey;
import iaik.pkcs.pkcs11.objects.ECDSAPublicKey;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.spec.ECGenParameterSpec;
import java.util.function.Function;

public class StandardECTemplateGenerator extends ECTemplateGenerator {
	
	@Override
	public Function<ECParams, iaik.pkcs.pkcs11.objects.Object> getPublicKeyTemplate()  {
		return (params) -> getEcdsaPublicKey(params, null);
	}

	@Override
	public Function<ECParams, iaik.pkcs.pkcs11.objects.Object> getPublicKeyTemplate(byte[] cka_id) {
		return (params) -> getEcdsaPublicKey(params, cka_id);
	}

	@Override
	public Function<ECParams, iaik.pkcs.pkcs11.objects.Object> getPrivateKeyTemplate() {
		// The private template ignores params, since the curve is given only in the public
		// template.
		return (params) -> getEcdsaPrivateKey(null);
	}

	@Override
	public Function<ECParams, iaik.pkcs.pkcs11.objects.Object> getPrivateKeyTemplate(byte[] cka_id) {
		return (params) -> getEcdsaPrivateKey(cka_id);
	}
	
	private static ECDSAPublicKey getEcdsaPublicKey(ECParams params, byte[] cka_id) {
		ECDSAPublicKey template = new ECDSAPublicKey();
		template.getEcdsaParams().setByteArrayValue(getNamedCurve(params.getLength()));
		// A null id leaves CKA_ID unset.
		if(cka_id != null) {
			template.getId().setByteArrayValue(cka_id);
		}
		template.getToken().setBooleanValue(Boolean.TRUE);
		template.getPrivate().setBooleanValue(Boolean.FALSE);
		return template;
	}
	
	/**
	 * @param length the key length
	 * @return the DER encoded named curve (CKA_EC_PARAMS) of that length: secp256r1, secp384r1, secp521r1 for 512
	 */
	private static byte[] getNamedCurve(int length) {
		try {
			AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
			// For example, 256 gives "secp256r1" and 512 gives "secp521r1". An unsupported length
			// such as 300 gives "secp300r1", which fails init and is rethrown as
			// IllegalArgumentException.
			parameters.init(new ECGenParameterSpec("secp" + (length == 512 ? 521 : length) + "r1"));
			return parameters.getEncoded();
		} catch (GeneralSecurityException | IOException e) {
			throw new IllegalArgumentException("No named curve for EC key length " + length, e);
		}
	}

	private static ECDSAPrivateKey getEcdsaPrivateKey(byte[] cka_id) {
		ECDSAPrivateKey template = new ECDSAPrivateKey();
		if(cka_id != null) {
			template.getId().setByteArrayValue(cka_id);
		}
		template.getToken().setBooleanValue(Boolean.TRUE);
		template.getPrivate().setBooleanValue(Boolean.TRUE);
		return template;
	}
}
