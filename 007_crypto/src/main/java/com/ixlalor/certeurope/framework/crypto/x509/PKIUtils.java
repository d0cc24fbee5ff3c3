/*
 * Converts an X509Certificate to PEM text through a single shared X509Utils instance.
 */
package com.ixlalor.certeurope.framework.crypto.x509;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

public final class PKIUtils {

    private static final X509Utils X509_UTILS = new X509Utils();

    private PKIUtils() {
    }

    /**
     * Takes the certificate's DER encoding, has X509Utils parse it with fromDerToX509, then
     * formats that result with fromX509ToPem.
     */
    public static String x509CertificateToPem(X509Certificate certificate) throws CertificateEncodingException {
        return X509_UTILS.fromX509ToPem(X509_UTILS.fromDerToX509(certificate.getEncoded()));
    }
}
