package com.ixlalor.certeurope.trustedkeymanager.util;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(CertUtil.class);

    /**
     * @param certs the list of certificates to seek for.
     * @param intermediateCA the intermediate CA certificate.
     * @return true if there is a certificate in the list which is from the specified issuer.
     */
    public static boolean containsAppropriateCA(List<X509Certificate> certs, X509Certificate intermediateCA) {
        // Null entries are skipped, and an empty list gives false. The search stops at the first
        // certificate that verifies against the CA key. Only the listed checked exceptions mean
        // "not from this CA"; any other exception propagates.
        return certs.stream().filter(Objects::nonNull).anyMatch(cert -> {
            try {
                cert.verify(intermediateCA.getPublicKey());
                LOGGER.info("Certificate is from CA {}.", intermediateCA.getSubjectDN());
                return true;
            } catch (CertificateException | NoSuchAlgorithmException | InvalidKeyException | NoSuchProviderException
                    | SignatureException e) {
                // Every non-matching certificate is logged at info level, with the verification
                // failure message.
                LOGGER.info("Certificate is not from CA {}: {}.", intermediateCA.getSubjectDN(), e.getMessage());
                return false;
            }
        });
    }

}
