/*
 * Base for choosing and driving PKCS#11 key-pair generation. A static factory maps a KeyAlgorithm
 * to an RSA or EC strategy and wires in the matching template generator, looked up by class in the
 * caller's map. The constructor splits the algorithm's value into a name and a bit length that
 * subclasses read. Each strategy then supplies the mechanism and the public and private key
 * templates.
 */
package com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.strategy;

import com.google.common.base.Preconditions;
import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.template.ECTemplateGenerator;
import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.template.KeyRole;
import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.template.RSATemplateGenerator;
import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.template.TemplateGenerator;
import com.ixlalor.certeurope.framework.crypto.utils.KeyAlgorithm;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.TokenException;

import java.util.Map;
import java.util.Objects;

public abstract class KeyPairGenerationStrategy<T extends TemplateGenerator> {

	protected T templateGenerator;
	protected KeyAlgorithm keyAlgorithm;
	protected KeyRole keyRole;
	public String algorithm;
	/**
	 * Bit length parsed from the algorithm value; subclasses pass it into their template
	 * parameters.
	 */
	public int length;
	
	protected KeyPairGenerationStrategy(KeyAlgorithm keyAlg, KeyRole role, T templateGenerator) {
		this.templateGenerator = templateGenerator;
		this.keyRole = role;
		this.keyAlgorithm = keyAlg;
		// The value must have the form name-number; with no dash, reading index 1 throws
		// ArrayIndexOutOfBoundsException, and a non-numeric second part throws
		// NumberFormatException. For example, "X-2048" gives algorithm "X" and length 2048, and
		// parts after a second dash are ignored.
		String[] keyAlgStr = keyAlgorithm.getValue().split("-");
		algorithm = keyAlgStr[0];
		length = Integer.parseInt(keyAlgStr[1]);
	}
	
	public abstract Mechanism getMechanism();
	public abstract iaik.pkcs.pkcs11.objects.Object getPublicKeyTemplate();
	public abstract iaik.pkcs.pkcs11.objects.Object getPublicKeyTemplate(byte[] cka_id);
	public abstract iaik.pkcs.pkcs11.objects.Object getPrivateKeyTemplate();
	public abstract iaik.pkcs.pkcs11.objects.Object getPrivateKeyTemplate(byte[] cka_id);
		
	public static KeyPairGenerationStrategy getStrategy(
			KeyAlgorithm keyAlgorithm,
			KeyRole role, 
			Map<Class<? extends TemplateGenerator>, ? extends TemplateGenerator> generators
	) throws TokenException {
		
		// A null algorithm, a null role, or a null or empty map each throw
		// IllegalArgumentException before any lookup.
		Preconditions.checkArgument(keyAlgorithm != null);
		Preconditions.checkArgument(role != null);
		Preconditions.checkArgument(Objects.nonNull(generators) && generators.size() > 0);
		
		switch (keyAlgorithm) {
		case RSA2048:
		case RSA4096:
			// The map is keyed by the abstract generator class, not the concrete one; a missing
			// entry yields a null generator that fails only when a template is requested.
			TemplateGenerator rsaTemplate = generators.get(RSATemplateGenerator.class);
			return new RSAKeyPairGenerationStrategy(
					keyAlgorithm,
					role,
					(RSATemplateGenerator) rsaTemplate
			);
		case P256:
		case P384:
		case P512:
			TemplateGenerator ecTemplate = generators.get(ECTemplateGenerator.class);
			return new ECKeyPairGenerationStrategy(
					keyAlgorithm,
					role,
					(ECTemplateGenerator) ecTemplate
			);
		default:
			// Any KeyAlgorithm constant not listed above ends here with a TokenException.
			throw new TokenException("Cannot find Key Pair Generation Strategy");
		}
	}
	
}
