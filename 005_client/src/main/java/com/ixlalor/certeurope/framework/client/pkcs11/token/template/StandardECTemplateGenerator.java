package com.ixlalor.certeurope.framework.client.pkcs11.token.template;

import iaik.pkcs.pkcs11.objects.ECDSAPrivateKey;
import iaik.pkcs.pkcs11.objects.ECDSAPublicKey;

import java.util.function.Function;

public class StandardECTemplateGenerator extends ECTemplateGenerator{
    @Override
    public Function<ECParams, iaik.pkcs.pkcs11.objects.Object> getPublicKeyTemplate() {
        return rsaParams -> {
            ECDSAPublicKey publicKeyTemplate = new ECDSAPublicKey();
            publicKeyTemplate.getToken().setBooleanValue( Boolean.TRUE );
            publicKeyTemplate.getPrivate().setBooleanValue(Boolean.FALSE);
            return publicKeyTemplate;
        };
    }

    @Override
    public Function<ECParams, iaik.pkcs.pkcs11.objects.Object> getPrivateKeyTemplate() {
        return rsaParams -> {
            ECDSAPrivateKey privateKeyTemplate = new ECDSAPrivateKey();
            privateKeyTemplate.getToken().setBooleanValue( Boolean.TRUE );
            privateKeyTemplate.getPrivate().setBooleanValue( Boolean.TRUE );
            return privateKeyTemplate;
        };
    }
}
