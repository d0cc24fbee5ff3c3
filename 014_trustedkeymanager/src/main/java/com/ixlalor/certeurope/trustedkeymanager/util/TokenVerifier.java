/*
 * Decides whether a smart-card token carries certificates matching a configured set of trusted CA
 * certificates. init loads a keystore from the trust-store path and password and keeps its
 * certificates in trustedCAs. verify then reads the token's certificates and accepts the token
 * when CertUtil.containsAppropriateCA matches them against at least one stored CA. init must run
 * before verify, which streams trustedCAs directly.
 */
package com.ixlalor.certeurope.trustedkeymanager.util;

import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.IPKCS11Token;
import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.iasecc.PKCS11TokenIASECC;
import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.idprimemd840.PKCS11TokenIDPrimeMD840;
import com.ixlalor.certeurope.trustedkeymanager.configuration.TrustedKeyManagerProperties;
import com.ixlalor.certeurope.trustedkeymanager.util.exception.TokenDetectionException;

import iaik.pkcs.pkcs11.TokenException;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TokenVerifier {

    private static final Logger LOGGER = LoggerFactory.getLogger(TokenVerifier.class);

    private List<X509Certificate> trustedCAs;

    public void init(TrustedKeyManagerProperties properties) throws TokenDetectionException {
        try {
            KeyStore caKeyStore = KeyStoreLoader.load(properties.getTokenTrustStorePath(),
                    properties.getTokenTrustStorePassword());
            this.trustedCAs = listCAs(caKeyStore);
        } catch (Exception e) {
            throw new TokenDetectionException("Error when loading KeyStore", e);
        }
    }

    public boolean verify(IPKCS11Token token) {
        // Only these two token implementations are verified; any other implementation, or null,
        // fails both instanceof checks and is refused before the card is read.
        if (!(token instanceof PKCS11TokenIDPrimeMD840) && !(token instanceof PKCS11TokenIASECC)) {
            LOGGER.error(
                    "Token is neither an instance of PKCS11TokenIDPrimeMD840 nor an instance of PKCS11TokenIASECC !");
            return false;
        }
        try {
            List<X509Certificate> certs = token.listCertificates();
            LOGGER.info("Verifying user certificates...");
            certs.forEach(c -> LOGGER.info("Token certificate: {}.", c.getSubjectDN()));
            return trustedCAs.stream().anyMatch(intermediateCA -> CertUtil.containsAppropriateCA(certs, intermediateCA));
        } catch (TokenException | CertificateException e) {
            return false;
        }
    }

    public static List<X509Certificate> listCAs(final KeyStore caKeyStore) {
        try {
            return certificateStreamOf(caKeyStore).collect(Collectors.toList());
        } catch (KeyStoreException e) {
            return Collections.emptyList();
        }
    }

    public static Stream<X509Certificate> certificateStreamOf(
            final KeyStore caKeyStore) throws KeyStoreException {
        return Collections.list(caKeyStore.aliases()).stream().flatMap(alias -> {
            try {
                // An alias whose certificate cannot be read is dropped rather than aborting the
                // whole stream.
                return Stream.of((X509Certificate) caKeyStore.getCertificate(alias));
            } catch (KeyStoreException e) {
                return Stream.empty();
            }
        });
    }

}
