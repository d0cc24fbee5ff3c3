package com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.template;

import iaik.pkcs.pkcs11.objects.ECDSAPrivateKey;
import iaik.pkcs.pkcs11.objects.ECDSAPublicKey;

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
		return (length) -> getEcdsaPrivateKey(null);
	}

	@Override
	public Function<ECParams, iaik.pkcs.pkcs11.objects.Object> getPrivateKeyTemplate(byte[] cka_id) {
		return (length) -> getEcdsaPrivateKey(cka_id);
	}
	
	private static ECDSAPublicKey getEcdsaPublicKey(ECParams params, byte[] cka_id) {
		ECDSAPublicKey template = new ECDSAPublicKey();
		template.getEcdsaParams().setByteArrayValue(getNamedCurve(params.getLength()));
		if(cka_id != null) {
			template.getId().setByteArrayValue(cka_id);
		}
		template.getToken().setBooleanValue(Boolean.TRUE);
		template.getPrivate().setBooleanValue(Boolean.FALSE);
		return template;
	}
	
	/**
	 * @param length the key length
	 * @return the DER encoded OID of the named curve of that length: secp256r1, secp384r1, else secp521r1
	 */
	private static byte[] getNamedCurve(int length) {
		switch (length) {
		case 256:
			return new byte[] { (byte) 0x06, (byte) 0x08, (byte) 0x2A, (byte) 0x86, (byte) 0x48, (byte) 0xCE, (byte) 0x3D, (byte) 0x03, (byte) 0x01, (byte) 0x07 };
		case 384:
			return new byte[] { (byte) 0x06, (byte) 0x05, (byte) 0x2B, (byte) 0x81, (byte) 0x04, (byte) 0x00, (byte) 0x22 };
		default:
			return new byte[] { (byte) 0x06, (byte) 0x05, (byte) 0x2B, (byte) 0x81, (byte) 0x04, (byte) 0x00, (byte) 0x23 };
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
