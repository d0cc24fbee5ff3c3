/*
 * Key-pair strategy for RSA keys. It pairs CKM_RSA_PKCS_KEY_PAIR_GEN with public and private
 * templates that the injected RSATemplateGenerator builds from the key length and role.
 */
package com.ixlalor.certeurope.framework.client.pkcs11.token.strategy;

import com.ixlalor.certeurope.framework.client.pkcs11.token.template.KeyRole;
import com.ixlalor.certeurope.framework.client.pkcs11.token.template.RSAParams;
import com.ixlalor.certeurope.framework.client.pkcs11.token.template.RSATemplateGenerator;
import com.ixlalor.certeurope.framework.crypto.utils.KeyAlgorithm;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * {@link KeyPairGenerationStrategy} for RSA key pairs
 * 
 */
public class RSAKeyPairGenerationStrategy extends KeyPairGenerationStrategy<RSATemplateGenerator> {

	/**
	 * @param keyAlg
	 *            Key algorithm
	 * @param role
	 *            Role of the Key to generate
	 * @param generator
	 *            PKCS#11 Template Generator
	 */
	public RSAKeyPairGenerationStrategy(KeyAlgorithm keyAlg, KeyRole role, RSATemplateGenerator generator) {
		// The superclass derives length from the part of the algorithm value after "-". For
		// example, "R-2048" gives 2048.
		super(keyAlg, role, generator);
	}

	/**
	 * @see com.ixlalor.certeurope.framework.client.pkcs11.token.strategy.KeyPairGenerationStrategy#getMechanism()
	 */
	@Override
	public Mechanism getMechanism() {
		// Returns a new Mechanism object on every call.
		return new Mechanism(PKCS11Constants.CKM_RSA_PKCS_KEY_PAIR_GEN);
	}

	/**
	 * @see com.ixlalor.certeurope.framework.client.pkcs11.token.strategy.KeyPairGenerationStrategy#getPublicKeyTemplate()
	 */
	@SuppressWarnings("unchecked")
	@Override
	public iaik.pkcs.pkcs11.objects.Object getPublicKeyTemplate() {
		// Unlike the EC strategy, this passes the key role along with the length, so the generator
		// can shape the template by role.
		return templateGenerator.getPublicKeyTemplate().apply(new RSAParams(length, keyRole));
	}

	/**
	 * @see com.ixlalor.certeurope.framework.client.pkcs11.token.strategy.KeyPairGenerationStrategy#getPrivateKeyTemplate()
	 */
	@SuppressWarnings("unchecked")
	@Override
	public iaik.pkcs.pkcs11.objects.Object getPrivateKeyTemplate() {
		// Built from the same length and role as the public template, so both halves of the pair
		// use matching parameters.
		return templateGenerator.getPrivateKeyTemplate().apply(new RSAParams(length, keyRole));
	}
}
