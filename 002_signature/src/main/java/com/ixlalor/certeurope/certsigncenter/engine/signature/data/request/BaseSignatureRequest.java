/*
 * Shared base for generation and verification requests, holding trust store parameters and a set
 * of CRLs; the fields are protected so subclasses read and assign them directly.
 */
package com.ixlalor.certeurope.certsigncenter.engine.signature.data.request;

import com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.TrustStoreParameters;

import java.security.cert.X509CRL;
import java.util.Set;

public class BaseSignatureRequest {
    protected TrustStoreParameters trustStoreParameters;
    protected Set<X509CRL> x509CRLs;

    public void setTrustStoreParameters(final TrustStoreParameters trustStoreParameters) {
        this.trustStoreParameters = trustStoreParameters;
    }

    public TrustStoreParameters getTrustStoreParameters() {
        return trustStoreParameters;
    }

    public Set<X509CRL> getX509CRLs() {
        return x509CRLs;
    }

    /**
     * Stores the given set reference as is.
     */
    public void setX509CRLs(Set<X509CRL> x509CRLs) {
        this.x509CRLs = x509CRLs;
    }
}
