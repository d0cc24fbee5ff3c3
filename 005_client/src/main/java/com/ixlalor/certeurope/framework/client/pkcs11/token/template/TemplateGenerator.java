/*
 * Supplies functions that map key parameters to PKCS#11 public and private key template objects.
 */
package com.ixlalor.certeurope.framework.client.pkcs11.token.template;

import java.util.function.Function;

public interface TemplateGenerator<T> {
    Function<T, iaik.pkcs.pkcs11.objects.Object> getPublicKeyTemplate();

    Function<T, iaik.pkcs.pkcs11.objects.Object> getPrivateKeyTemplate();
}
