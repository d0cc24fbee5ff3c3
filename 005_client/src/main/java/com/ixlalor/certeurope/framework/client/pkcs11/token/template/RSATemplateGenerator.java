/*
 * Fixes the template parameter type to RSAParams, adding no members.
 */
package com.ixlalor.certeurope.framework.client.pkcs11.token.template;

public abstract class RSATemplateGenerator implements TemplateGenerator<RSAParams> {
}
