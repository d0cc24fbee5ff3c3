/*
 * Builds PKCS#11 RSA key-pair templates as functions of RSAParams. The public and private lambdas
 * each create a fresh IAIK key object, mark it as a token object, and set usage attributes from
 * the params' key role. Qualified keys are limited to signing and verifying, while standard keys
 * get a sensitive, private private half.
 */
package com.ixlalor.certeurope.framework.client.pkcs11.token.template;

import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;

import java.util.function.Function;

public class StandardRSATemplateGenerator extends RSATemplateGenerator {

    @Override
    public Function<RSAParams, iaik.pkcs.pkcs11.objects.Object> getPublicKeyTemplate() {
        // Each apply builds a new template, so a caller may change the result without affecting
        // later calls.
        return rsaParams -> {
            RSAPublicKey publicKeyTemplate = new RSAPublicKey();
            publicKeyTemplate.getModulusBits().setLongValue(new Long(rsaParams.getLength()));
            byte[] publicExponentBytes = { // 65537 public exponent
                    0x01, 0x00, 0x01};
            publicKeyTemplate.getPublicExponent().setByteArrayValue(publicExponentBytes);
            publicKeyTemplate.getToken().setBooleanValue( Boolean.TRUE );
            // A null role throws NullPointerException here; for STANDARD, verify, encrypt and wrap
            // stay unset and follow token defaults.
            if(rsaParams.getRole().equals(KeyRole.QUALIFIED)){ // For a qualified key we must disable the encryption feature : SSCD
                publicKeyTemplate.getVerify().setBooleanValue(Boolean.TRUE);
                publicKeyTemplate.getEncrypt().setBooleanValue( Boolean.FALSE );
                publicKeyTemplate.getWrap().setBooleanValue( Boolean.FALSE );

            }
            return publicKeyTemplate;
        };
    }

    @Override
    public Function<RSAParams, iaik.pkcs.pkcs11.objects.Object> getPrivateKeyTemplate() {
        return rsaParams -> {
            RSAPrivateKey privateKeyTemplate = new RSAPrivateKey();

            privateKeyTemplate.getToken().setBooleanValue( Boolean.TRUE );
            // Each role sets its own attribute group: STANDARD leaves sign and unwrap unset, and
            // QUALIFIED leaves sensitive and private unset.
            switch(rsaParams.getRole()){
                case STANDARD:
                    privateKeyTemplate.getSensitive().setBooleanValue(Boolean.TRUE);
                    //private feature -> need for PIN code
                    privateKeyTemplate.getPrivate().setBooleanValue( Boolean.TRUE );

                    break;
                case QUALIFIED:
                    //sign feature
                    privateKeyTemplate.getSign().setBooleanValue( Boolean.TRUE );
                    // No unwrapping for qualified signatures
                    privateKeyTemplate.getUnwrap().setBooleanValue( Boolean.FALSE );

                    break;
            }

            return privateKeyTemplate;
        };
    }

}
