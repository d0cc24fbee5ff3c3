/*
 * Produces functions that turn algorithm parameters of type T into PKCS#11 key templates, with or
 * without a given CKA_ID; strategies apply them on each call.
 */
package com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.template;

import java.util.function.Function;

public interface TemplateGenerator<T> {
	Function<T, iaik.pkcs.pkcs11.objects.Object> getPublicKeyTemplate();
	Function<T, iaik.pkcs.pkcs11.objects.Object> getPrivateKeyTemplate();
	Function<T, iaik.pkcs.pkcs11.objects.Object> getPublicKeyTemplate(byte[] cka_id);
	Function<T, iaik.pkcs.pkcs11.objects.Object> getPrivateKeyTemplate(byte[] cka_id);
}
