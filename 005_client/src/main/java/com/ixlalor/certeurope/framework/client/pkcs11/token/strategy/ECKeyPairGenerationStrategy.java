/*
 * Key-pair strategy for elliptic-curve keys. It pairs the CKM_EC_KEY_PAIR_GEN mechanism with
 * templates that the injected ECTemplateGenerator builds from the key length.
 */
package com.ixlalor.certeurope.framework.client.pkcs11.token.strategy;

import com.ixlalor.certeurope.framework.client.pkcs11.token.template.ECParams;
import com.ixlalor.certeurope.framework.client.pkcs11.token.template.ECTemplateGenerator;
import com.ixlalor.certeurope.framework.client.pkcs11.token.template.KeyRole;
import com.ixlalor.certeurope.framework.crypto.utils.KeyAlgorithm;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * {@link KeyPairGenerationStrategy} for Elliptic Curve key pairs
 * 
 */
public class ECKeyPairGenerationStrategy extends KeyPairGenerationStrategy<ECTemplateGenerator> {

	/**
	 * The superclass splits the algorithm value on "-". For example, "A-384" gives algorithm "A"
	 * and length 384.
	 */
	public ECKeyPairGenerationStrategy(KeyAlgorithm keyAlg, KeyRole role, ECTemplateGenerator generator) {
		super(keyAlg, role, generator);
	}

	/**
	 * @see com.ixlalor.certeurope.framework.client.pkcs11.token.strategy.KeyPairGenerationStrategy#getMechanism()
	 */
	@Override
	public Mechanism getMechanism() {
		// Returns a new Mechanism object on every call.
		return new Mechanism(PKCS11Constants.CKM_EC_KEY_PAIR_GEN);
	}

	/**
	 * @see com.ixlalor.certeurope.framework.client.pkcs11.token.strategy.KeyPairGenerationStrategy#getPublicKeyTemplate()
	 */
	@SuppressWarnings("unchecked")
	@Override
	public iaik.pkcs.pkcs11.objects.Object getPublicKeyTemplate() {
		// Only the length goes into ECParams. The key role is not passed, so EC templates do not
		// vary by role.
		return templateGenerator.getPublicKeyTemplate().apply(new ECParams(length));
	}

	/**
	 * @see com.ixlalor.certeurope.framework.client.pkcs11.token.strategy.KeyPairGenerationStrategy#getPrivateKeyTemplate()
	 */
	@SuppressWarnings("unchecked")
	@Override
	public iaik.pkcs.pkcs11.objects.Object getPrivateKeyTemplate() {
		return templateGenerator.getPrivateKeyTemplate().apply(new ECParams(length));
	}

}
