/*
 * Exercises the crypto helpers on inputs built in the test itself. A self-signed RSA certificate
 * made with BouncyCastle goes through PEM and DER encoding and parsing. DN fields,
 * request-parameter hashes and key-algorithm names are then checked against fixed values. Each
 * certificate helper call generates a new 2048-bit key pair, so tests share no state and every
 * expected value comes from what the builder sets.
 */
package com.ixlalor.certeurope.framework.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlalor.certeurope.framework.crypto.hash.RequestParametersHasher;
import com.ixlalor.certeurope.framework.crypto.hash.impl.RequestParametersHasherImpl;
import com.ixlalor.certeurope.framework.crypto.utils.KeyAlgorithm;
import com.ixlalor.certeurope.framework.crypto.x509.DnUtils;
import com.ixlalor.certeurope.framework.crypto.x509.PKIUtils;
import com.ixlalor.certeurope.framework.crypto.x509.X509Utils;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

class CryptoJobsTest {

    /**
     * The fixed serial 4242 is what certificateToPemAndBack compares the parsed serial against.
     */
    private static X509Certificate certificate() throws Exception {
        return certificate(BigInteger.valueOf(4242));
    }

    /**
     * Issuer and subject are the same name and the signature uses the certificate's own private
     * key, so the result is self-signed. It is valid from now for 86,400,000 ms, that is 24 hours.
     */
    private static X509Certificate certificate(BigInteger serialNumber) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        X500Name subject = new X500Name("CN=Jean Dupont,OU=Signature,O=Example Vendor,C=FR");
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject, serialNumber,
                new Date(), new Date(System.currentTimeMillis() + 86_400_000L), subject, keyPair.getPublic());
        // The critical key usage holds exactly digitalSignature and nonRepudiation. readKeyUsages
        // must return these two and nothing more for the set equality in the first test to hold.
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
        // The builder yields a BouncyCastle holder, and the converter turns it into the JCA
        // X509Certificate that PKIUtils takes.
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
    }

    @Test
    void certificateToPemAndBack() throws Exception {
        X509Certificate certificate = certificate();
        X509Utils x509Utils = new X509Utils();

        String pem = PKIUtils.x509CertificateToPem(certificate);
        assertTrue(pem.startsWith("-----BEGIN CERTIFICATE-----"));

        // Parsing the PEM back gives a holder, so serial, organisation and key usages are read
        // from the re-parsed encoding rather than from the original object.
        X509CertificateHolder parsed = x509Utils.fromPemToX509(pem);
        assertEquals(new BigInteger("4242"), parsed.getSerialNumber());
        // The organisation is the O= component of the subject. get() fails the test if
        // readOrganisationInDn returns an empty Optional.
        assertEquals("Example Vendor", x509Utils.readOrganisationInDn(parsed).get());
        assertEquals(Sets.of(X509Utils.KeyUsage.DIGITAL_SIGNATURE, X509Utils.KeyUsage.NON_REPUDIATION),
                x509Utils.readKeyUsages(parsed));
        // Text without PEM armour must be rejected with an exception, not turned into an empty
        // result.
        assertThrows(IllegalArgumentException.class, () -> x509Utils.fromPemToX509("not a pem"));
    }

    @Test
    void serialNumberIsReadWhole() throws Exception {
        // 40 hex digits make a 160-bit serial, wider than a long's 64 bits. The value must survive
        // whole through DER encoding and readSerialNumber.
        BigInteger serialNumber = new BigInteger("5f3a9c0e21d47b8806e1c3a2b9d04f7e1a6c8b20", 16);
        X509Utils x509Utils = new X509Utils();
        assertEquals(serialNumber, x509Utils.readSerialNumber(x509Utils.fromDerToX509(certificate(serialNumber).getEncoded())));
    }

    /**
     * Builds a HashSet from the given usages; Set.equals compares elements only, so it matches
     * whatever Set type readKeyUsages returns.
     */
    private static final class Sets {
        static java.util.Set<X509Utils.KeyUsage> of(X509Utils.KeyUsage... usages) {
            return new java.util.HashSet<>(java.util.Arrays.asList(usages));
        }
    }

    @Test
    void dnFieldsAreReadWithEitherSeparator() {
        DnUtils dnUtils = new DnUtils();
        // Comma-separated form with a repeated OU and the wanted field last.
        assertEquals("test user", dnUtils.readField("OU=test unit,OU=Organization,C=FR,ST=PARIS_REGION,CN=test user", "CN").get());
        // Slash-separated form with a leading slash.
        assertEquals("FR", dnUtils.readField("/C=FR/O=Example/CN=someone", "C").get());
        // A value made only of a space counts as absent.
        assertFalse(dnUtils.readField("C=FR,CN= ", "CN").isPresent());
        // A DN with a single component and no separator is expected to throw rather than return
        // its field.
        assertThrows(RuntimeException.class, () -> dnUtils.readField("CN=alone", "CN"));
    }

    @Test
    void requestHashDependsOnEveryParameterButNotOnTheirOrder() {
        RequestParametersHasher hasher = new RequestParametersHasherImpl();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("serial", "123");
        params.put("otp", "987654");
        Map<String, String> reordered = new LinkedHashMap<>();
        reordered.put("otp", "987654");
        reordered.put("serial", "123");

        // Both maps hold the same pairs in opposite insertion order, so equal hashes show the hash
        // does not follow map iteration order.
        String hash = hasher.createHashFromRequestParams(params, "nonce");
        assertEquals(hash, hasher.createHashFromRequestParams(reordered, "nonce"));
        reordered.put("otp", "987655");
        // A one-digit change in one value must change the hash, as must a different nonce or
        // different file bytes.
        assertNotEquals(hash, hasher.createHashFromRequestParams(reordered, "nonce"));
        assertNotEquals(hash, hasher.createHashFromRequestParams(params, "other nonce"));
        assertNotEquals(hasher.createHashFromRequestParamsAndFile(params, new byte[] {1}, "nonce"),
                hasher.createHashFromRequestParamsAndFile(params, new byte[] {2}, "nonce"));
    }

    @Test
    void keyAlgorithmFromItsName() {
        // Names are matched regardless of case, and "ECDSA-256" resolves to P256. An unknown name
        // throws NoSuchElementException and null throws IllegalArgumentException.
        assertEquals(KeyAlgorithm.RSA2048, KeyAlgorithm.fromString("rsa-2048"));
        assertEquals(KeyAlgorithm.P256, KeyAlgorithm.fromString("ECDSA-256"));
        assertThrows(NoSuchElementException.class, () -> KeyAlgorithm.fromString("DSA-1024"));
        assertThrows(IllegalArgumentException.class, () -> KeyAlgorithm.fromString(null));
    }
}
