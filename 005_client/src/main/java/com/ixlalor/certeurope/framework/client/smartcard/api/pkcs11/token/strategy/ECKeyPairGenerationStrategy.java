/*
 * Supplies the PKCS#11 EC key-pair generation mechanism and builds key templates by applying the
 * injected EC template generator to an ECParams. The ECParams is made from the length parsed in
 * the base constructor. Unlike the RSA strategy, the key role is not passed to the templates.
 */
package com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.strategy;

import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.template.ECParams;
import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.template.ECTemplateGenerator;
import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.template.KeyRole;
import com.ixlalor.certeurope.framework.crypto.utils.KeyAlgorithm;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

public class ECKeyPairGenerationStrategy extends KeyPairGenerationStrategy<ECTemplateGenerator> {

	public ECKeyPairGenerationStrategy(KeyAlgorithm keyAlg, KeyRole role, ECTemplateGenerator generator) {
		super(keyAlg, role, generator);
	}
	
	@Override
	public Mechanism getMechanism() {
		return new Mechanism(PKCS11Constants.CKM_EC_KEY_PAIR_GEN);
	}
	
	@Override
	public iaik.pkcs.pkcs11.objects.Object getPublicKeyTemplate() {
		// Each call builds a fresh ECParams; if no EC generator was found in the factory's map,
		// templateGenerator is null and this throws NullPointerException.
		return templateGenerator.getPublicKeyTemplate().apply(new ECParams(length));
	}
	
	@Override
	public iaik.pkcs.pkcs11.objects.Object getPublicKeyTemplate(byte[] cka_id) {
		// The cka_id overloads hand the identifier to the generator, so callers link a pair by
		// passing the same id to both the public and private calls.
		return templateGenerator.getPublicKeyTemplate(cka_id).apply(new ECParams(length));
	}

	@Override
	public iaik.pkcs.pkcs11.objects.Object getPrivateKeyTemplate() {
		return templateGenerator.getPrivateKeyTemplate().apply(new ECParams(length));
	}

	@Override
	public iaik.pkcs.pkcs11.objects.Object getPrivateKeyTemplate(byte[] cka_id) {
		return templateGenerator.getPrivateKeyTemplate(cka_id).apply(new ECParams(length));
	}

}
