/*
 * Finds the X.509 certificates in a Java key store and tells which ones are roots, valid now, or
 * allowed to sign. certificateWithAliasStreamOf pairs each X.509 certificate with its alias.
 * Aliases with no certificate, another certificate type, or a failed lookup are dropped. The
 * resulting CertificateWithAlias objects answer isValid and canSign for their own certificate,
 * while isRoot takes a bare certificate. The only shared state is the logger, which isValid uses
 * when a certificate is outside its validity period.
 */
package com.ixlalor.certeurope.trustedkeymanager.util;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Objects;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Selection of the certificates a document can be signed with.
 */
public class SignatureUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(SignatureUtil.class);

    /**
     * These are indexes into the key-usage bit array that getKeyUsage returns: digitalSignature is
     * bit 0 and nonRepudiation is bit 1.
     */
    private static final int DIGITAL_SIGNATURE = 0;
    private static final int NON_REPUDIATION = 1;

    /**
     * @return the X.509 certificates of the key store, each with its alias
     */
    public static Stream<CertificateWithAlias> certificateWithAliasStreamOf(final KeyStore keyStore)
            throws KeyStoreException {
        // Only aliases() can throw out of this method. Each alias gives zero or one element, and
        // the getCertificate lookups run only when the stream is consumed.
        return Collections.list(keyStore.aliases()).stream().flatMap(alias -> {
            try {
                final Certificate certificate = keyStore.getCertificate(alias);
                return certificate instanceof X509Certificate
                        ? Stream.of(new CertificateWithAlias(alias, (X509Certificate) certificate))
                        : Stream.empty();
            } catch (KeyStoreException e) {
                return Stream.empty();
            }
        });
    }

    /**
     * @return true if the certificate is self-signed (a root CA)
     */
    public static boolean isRoot(final X509Certificate certificate) {
        // The name check is a cheap filter. A certificate that names itself as issuer but was
        // signed by another key still fails the verify below.
        if (!certificate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
            return false;
        }
        try {
            certificate.verify(certificate.getPublicKey());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static class CertificateWithAlias {

        private final String alias;
        private final X509Certificate certificate;

        public CertificateWithAlias(final String alias, final X509Certificate certificate) {
            this.alias = alias;
            this.certificate = certificate;
        }

        public String getAlias() {
            return alias;
        }

        public X509Certificate getCertificate() {
            return certificate;
        }

        /**
         * @return true if the certificate is valid now
         */
        public boolean isValid() {
            try {
                // checkValidity compares against the current time, so the answer can change from
                // one call to the next.
                certificate.checkValidity();
                return true;
            } catch (CertificateException e) {
                LOGGER.info("Certificate {} is not valid: {}", alias, e.getMessage());
                return false;
            }
        }

        /**
         * @return true if the key usage allows a digital signature or non-repudiation
         */
        public boolean canSign() {
            final boolean[] keyUsage = certificate.getKeyUsage();
            // A null array means the certificate has no key-usage extension, which counts as
            // unable to sign. For example, bits {false, true, ...} give true because of
            // non-repudiation.
            return Objects.nonNull(keyUsage) && (keyUsage[DIGITAL_SIGNATURE] || keyUsage[NON_REPUDIATION]);
        }
    }
}
