package com.ixlalor.certeurope.framework.client.pkcs11.token.strategy;

import com.google.common.base.Preconditions;
import com.ixlalor.certeurope.framework.client.pkcs11.token.template.ECTemplateGenerator;
import com.ixlalor.certeurope.framework.client.pkcs11.token.template.KeyRole;
import com.ixlalor.certeurope.framework.client.pkcs11.token.template.RSATemplateGenerator;
import com.ixlalor.certeurope.framework.client.pkcs11.token.template.TemplateGenerator;
import com.ixlalor.certeurope.framework.crypto.utils.KeyAlgorithm;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.TokenException;

import java.util.Map;
import java.util.Objects;

/**
 * @param <T>
 *            the generator's type
 * 
 *            Generic Strategy for Key Pair Generation. It holds a {@link TemplateGenerator} and its main purpose is to answer two
 *            questions:
 * 
 *            1. What is the Supported pkcs11 Mechanism? 2. What is the template to apply to the private and public key ?
 * 
 */
public abstract class KeyPairGenerationStrategy<T extends TemplateGenerator> {
	protected T templateGenerator;

	protected KeyAlgorithm keyAlgorithm;
	public int length;
	public String algorithm;
	protected KeyRole keyRole;

	protected KeyPairGenerationStrategy(KeyAlgorithm keyAlg, KeyRole role, T templateGenerator) {
		this.templateGenerator = templateGenerator;
		this.keyRole = role;
		this.keyAlgorithm = keyAlg;

		String[] keyAlgStr = keyAlgorithm.getValue().split("-");
		this.algorithm = keyAlgStr[0];
		this.length = Integer.parseInt(keyAlgStr[1]);
	}

	/**
	 * @return the pkcs11 Mechanism specified by this strategy
	 */
	public abstract Mechanism getMechanism();

	/**
	 * Returns public key template based on the strategy (type + length)
	 */
	public abstract iaik.pkcs.pkcs11.objects.Object getPublicKeyTemplate();

	/**
	 * Returns private key template based on the strategy (type + length)
	 */
	public abstract iaik.pkcs.pkcs11.objects.Object getPrivateKeyTemplate();

	/**
	 * Returns Strategy based on the algorithm type (EC or RSA)
	 * 
	 * @param keyAlgorithm
	 *            Key algorithm
	 * @param role
	 *            Role of the Key to generate
	 * @param generators
	 *            Map of PKCS#11 template generators
	 * @return a KeyPairGenerationStrategy instance
	 */
	public static KeyPairGenerationStrategy getStrategy(KeyAlgorithm keyAlgorithm, KeyRole role,
			Map<Class<? extends TemplateGenerator>, ? extends TemplateGenerator> generators)
			throws TokenException {
		Preconditions.checkArgument(keyAlgorithm != null);
		Preconditions.checkArgument(role != null);
		Preconditions.checkArgument(Objects.nonNull(generators) && generators.size() > 0);

		switch (keyAlgorithm) {
			case RSA2048:
			case RSA4096:
				TemplateGenerator rsaTemplate = generators.get(RSATemplateGenerator.class);
				return new RSAKeyPairGenerationStrategy(keyAlgorithm, role, (RSATemplateGenerator) rsaTemplate);

			case P256:
			case P384:
			case P512:
				TemplateGenerator ecTemplate = generators.get(ECTemplateGenerator.class);
				return new ECKeyPairGenerationStrategy(keyAlgorithm, role, (ECTemplateGenerator) ecTemplate);

			default:
				throw new TokenException("Cannot find Key Pair Generation Strategy");
		}
	}
}
