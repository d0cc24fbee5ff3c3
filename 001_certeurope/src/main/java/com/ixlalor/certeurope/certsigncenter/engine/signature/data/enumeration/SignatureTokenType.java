/*
 * Two signature token kinds, following the PKCS11 and PKCS12 standards.
 */
package com.ixlalor.certeurope.certsigncenter.engine.signature.data.enumeration;

public enum SignatureTokenType {
    PKCS11,
    PKCS12
}
