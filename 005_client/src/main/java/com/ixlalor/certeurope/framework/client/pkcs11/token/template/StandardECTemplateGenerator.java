/*
 * Builds PKCS#11 key-pair templates for EC keys as functions of ECParams. The public template
 * stores the named curve chosen from the key length, and both templates mark their keys as
 * persistent token objects, with only the private key marked private. The curve encoding comes
 * from the JCA EC AlgorithmParameters, and a length with no matching curve becomes an
 * IllegalArgumentException.
 */
package com.ixlalor.certeurope.framework.client.pkcs11.token.template;

import iaik.pkcs.pkcs11.objects.ECDSAPrivateKey;
import iaik.pkcs.pkcs11.objects.ECDSAPublicKey;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.spec.ECGenParameterSpec;
import java.util.function.Function;

public class StandardECTemplateGenerator extends ECTemplateGenerator{
    @Override
    public Function<ECParams, iaik.pkcs.pkcs11.objects.Object> getPublicKeyTemplate() {
        return params -> {
            ECDSAPublicKey publicKeyTemplate = new ECDSAPublicKey();
            // The length is the only ECParams value read here, and it selects the curve.
            publicKeyTemplate.getEcdsaParams().setByteArrayValue(getCurveParams(params.getLength()));
            publicKeyTemplate.getToken().setBooleanValue( Boolean.TRUE );
            publicKeyTemplate.getPrivate().setBooleanValue(Boolean.FALSE);
            return publicKeyTemplate;
        };
    }

    @Override
    public Function<ECParams, iaik.pkcs.pkcs11.objects.Object> getPrivateKeyTemplate() {
        return params -> {
            ECDSAPrivateKey privateKeyTemplate = new ECDSAPrivateKey();
            privateKeyTemplate.getToken().setBooleanValue( Boolean.TRUE );
            privateKeyTemplate.getPrivate().setBooleanValue( Boolean.TRUE );
            return privateKeyTemplate;
        };
    }

    /**
     * @return the DER encoded named curve (CKA_EC_PARAMS) of the given key length: secp256r1, secp384r1, secp521r1 for 512
     */
    private static byte[] getCurveParams(int length) {
        try {
            AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
            // Length 512 maps to 521, so 384 gives secp384r1 and 512 gives secp521r1; any other
            // value is put into the curve name unchanged.
            parameters.init(new ECGenParameterSpec("secp" + (length == 512 ? 521 : length) + "r1"));
            return parameters.getEncoded();
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalArgumentException("No named curve for EC key length " + length, e);
        }
    }
}
