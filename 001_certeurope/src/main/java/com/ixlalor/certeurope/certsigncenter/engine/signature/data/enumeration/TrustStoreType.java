/*
 * Trust store kinds; the TrustStoreParameters builder sets one whenever a certificate source is
 * chosen.
 */
package com.ixlalor.certeurope.certsigncenter.engine.signature.data.enumeration;

public enum TrustStoreType {
    JKS_FILE,
    CERTIFICATE_LIST
}
