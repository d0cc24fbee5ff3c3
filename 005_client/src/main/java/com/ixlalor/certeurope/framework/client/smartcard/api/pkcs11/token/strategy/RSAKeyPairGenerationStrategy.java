/*
 * Supplies the PKCS#11 RSA PKCS key-pair generation mechanism and builds the public and private
 * key templates through the injected RSA template generator. Each template call wraps the parsed
 * bit length and the key role in a fresh RSAParams. This lets the generator size the modulus and
 * set role-specific attributes.
 */
package com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.strategy;

import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.template.KeyRole;
import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.template.RSAParams;
import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.template.RSATemplateGenerator;
import com.ixlalor.certeurope.framework.crypto.utils.KeyAlgorithm;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

public class RSAKeyPairGenerationStrategy extends KeyPairGenerationStrategy<RSATemplateGenerator> {

	public RSAKeyPairGenerationStrategy(KeyAlgorithm keyAlg, KeyRole role, RSATemplateGenerator generator) {
		super(keyAlg, role, generator);
	}
	
	@Override
	public Mechanism getMechanism() {
		return new Mechanism(PKCS11Constants.CKM_RSA_PKCS_KEY_PAIR_GEN);
	}
	
	@Override
	public iaik.pkcs.pkcs11.objects.Object getPublicKeyTemplate() {
		return templateGenerator.getPublicKeyTemplate().apply(new RSAParams(length, keyRole));
	}
	
	@Override
	public iaik.pkcs.pkcs11.objects.Object getPublicKeyTemplate(byte[] cka_id) {
		// The identifier is handed to the generator; StandardRSATemplateGenerator writes it as
		// CKA_ID, so passing one id to both the public and private calls gives the pair a shared
		// CKA_ID.
		return templateGenerator.getPublicKeyTemplate(cka_id).apply(new RSAParams(length, keyRole));
	}

	@Override
	public iaik.pkcs.pkcs11.objects.Object getPrivateKeyTemplate() {
		return templateGenerator.getPrivateKeyTemplate().apply(new RSAParams(length, keyRole));
	}

	@Override
	public iaik.pkcs.pkcs11.objects.Object getPrivateKeyTemplate(byte[] cka_id) {
		return templateGenerator.getPrivateKeyTemplate(cka_id).apply(new RSAParams(length, keyRole));
	}

}
