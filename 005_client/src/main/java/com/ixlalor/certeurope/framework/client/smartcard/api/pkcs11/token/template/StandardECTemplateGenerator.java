package com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.template;

import iaik.pkcs.pkcs11.objects.ECDSAPrivateKey;
import iaik.pkcs.pkcs11.objects.ECDSAPublicKey;

import java.util.function.Function;

public class StandardECTemplateGenerator extends ECTemplateGenerator {
	
	@Override
	public Function<ECParams, iaik.pkcs.pkcs11.objects.Object> getPublicKeyTemplate()  {
		return (length) -> getEcdsaPublicKey(null);
	}

	@Override
	public Function<ECParams, iaik.pkcs.pkcs11.objects.Object> getPublicKeyTemplate(byte[] cka_id) {
		return (length) -> getEcdsaPublicKey(cka_id);
	}

	@Override
	public Function<ECParams, iaik.pkcs.pkcs11.objects.Object> getPrivateKeyTemplate() {
		return (length) -> getEcdsaPrivateKey(null);
	}

	@Override
	public Function<ECParams, iaik.pkcs.pkcs11.objects.Object> getPrivateKeyTemplate(byte[] cka_id) {
		return (length) -> getEcdsaPrivateKey(cka_id);
	}
	
	private static ECDSAPublicKey getEcdsaPublicKey(byte[] cka_id) {
		ECDSAPublicKey template = new ECDSAPublicKey();
		if(cka_id != null) {
			template.getId().setByteArrayValue(cka_id);
		}
		template.getToken().setBooleanValue(Boolean.TRUE);
		template.getPrivate().setBooleanValue(Boolean.FALSE);
		return template;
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
