/*
 * Two key roles that choose the attribute set in RSA templates.
 */
package com.ixlalor.certeurope.framework.client.pkcs11.token.template;

public enum KeyRole {
    STANDARD,
    QUALIFIED;

    KeyRole(){
    }
}
