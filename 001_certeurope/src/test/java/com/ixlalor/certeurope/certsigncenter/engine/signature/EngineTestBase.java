/*
 * Builds a throwaway PKI once, when the class is initialized: a 3072-bit RSA CA, a signer
 * certificate issued by it, an empty CRL signed by the CA, and a PKCS#12 keystore holding the
 * signer key with its chain. Subclasses get the engine's SignatureService injected from a Spring
 * context that scans the engine package. They use request() for generation builders already tied
 * to the PKCS#12 token, trust store and CRL, verify() to check output against the same CA and CRL,
 * and pdf() for blank input PDFs. The static fields are set in one initializer and only read
 * afterwards.
 */
package com.ixlalor.certeurope.certsigncenter.engine.signature;

import com.ixlalor.certeurope.certsigncenter.engine.signature.data.enumeration.DocumentType;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.enumeration.SignaturePackagingType;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.enumeration.SignatureType;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.Document;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.TrustStoreParameters;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.signer.SignerTokenParameter;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.signer.token.PKCS12TokenParameter;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.request.SignatureGenerationRequest;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.request.SignatureVerificationRequest;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.response.SignatureVerificationResponse;
import com.ixlalor.certeurope.certsigncenter.engine.signature.services.SignatureService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

/**
 * The engine as the program wires it (a scan of its package), with a test CA, a signer certificate issued by it
 * (PKCS#12 token), and the CA's empty CRL.
 */
@SpringJUnitConfig(EngineTestBase.EngineConfig.class)
@TestPropertySource(properties = {"ts.service.timeout.connection=5000", "ts.service.timeout.socket=5000"})
abstract class EngineTestBase {

    // The empty class only carries the component scan, so the context holds exactly the beans the
    // engine package defines, with no test beans added.
    @Configuration
    @ComponentScan("com.ixlalor.certeurope.certsigncenter.engine.signature")
    static class EngineConfig {
    }

    // Protects both the key entry and the keystore file; pkcs12Token hands it back so the engine
    // can open P12.
    static final String P12_PASSWORD = "secret";
    // Goes into the signer's subject; tests check that verified signer names contain "CN=" plus
    // this value.
    static final String SIGNER_CN = "Jean Test";

    // Kept, unlike the CA's key pair, because the PKCS#11 test writes this private key onto a
    // token.
    static final KeyPair SIGNER_KEYS;
    static final X509Certificate CA;
    static final X509Certificate SIGNER;
    static final X509CRL CRL;
    // Serialized keystore with the single alias "signer", filled in by the static block.
    static final byte[] P12;

    static {
        // Any failure here becomes an ExceptionInInitializerError, so every subclass test fails at
        // class load instead of running with null fields.
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(3072); // the CA signs the CRL: DSS wants 3000+ bit RSA there from 2026 (LT, LTA)
            KeyPair caKeys = generator.generateKeyPair();
            // The same generator, already set to 3072 bits, also makes the signer's pair.
            SIGNER_KEYS = generator.generateKeyPair();
            X500Name caName = new X500Name("CN=Engine Test CA,O=TKM,C=FR");
            ContentSigner caSigner = new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate());
            // Validity starts one hour (3,600,000 ms) back, so a signing or validation time taken
            // moments later already falls inside it, and ends 365 × 86,400,000 ms ahead; the long
            // literal keeps the product from overflowing int.
            Date from = new Date(System.currentTimeMillis() - 3600_000L);
            Date to = new Date(System.currentTimeMillis() + 365 * 86400_000L);

            // Self-signed: issuer and subject are both caName, serial 1. The critical CA=true
            // constraint and the keyCertSign|cRLSign usage let validators accept it as issuer of
            // both the signer certificate and the CRL.
            CA = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(caName, BigInteger.ONE,
                    from, to, caName, caKeys.getPublic())
                    .addExtension(Extension.basicConstraints, true, new BasicConstraints(true))
                    .addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign))
                    .build(caSigner));
            // Serial 2 under the same issuer, with no basic constraints, so it is an end-entity
            // certificate whose key usage allows digitalSignature and nonRepudiation.
            SIGNER = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(caName, BigInteger.TWO,
                    from, to, new X500Name("CN=" + SIGNER_CN + ",O=TKM,C=FR"), SIGNER_KEYS.getPublic())
                    .addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation))
                    .build(caSigner));
            // thisUpdate = from and nextUpdate = to, with no revoked entries, so revocation checks
            // against it report the signer as good.
            CRL = new JcaX509CRLConverter().getCRL(new X509v2CRLBuilder(caName, from).setNextUpdate(to).build(caSigner));

            KeyStore p12 = KeyStore.getInstance("PKCS12");
            // load(null, null) initializes an empty in-memory store; setKeyEntry fails on an
            // uninitialized one.
            p12.load(null, null);
            // The chain goes leaf first, then CA, the order KeyStore expects.
            p12.setKeyEntry("signer", SIGNER_KEYS.getPrivate(), P12_PASSWORD.toCharArray(), new X509Certificate[]{SIGNER, CA});
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            p12.store(out, P12_PASSWORD.toCharArray());
            P12 = out.toByteArray();
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    // Set on each test instance by the Spring extension from the EngineConfig context.
    @Autowired
    SignatureService signatureService;

    // Returns the builder, not a built request, so tests can still override fields (chain, signing
    // date, trust store, CRLs, TSAs) before build(). Defaults are an inline document, SHA256,
    // chain signer+CA, the CA as the only trust anchor and the CA's CRL.
    static SignatureGenerationRequest.Builder request(SignatureType type, SignaturePackagingType packaging, String name, byte[] content) {
        return SignatureGenerationRequest.newBuilder().signatureType(type).signaturePackagingType(packaging)
                .documentType(DocumentType.INLINE).documentToSign(Document.newBuilder().content(content).name(name).build())
                .digestAlgorithmName("SHA256").certificateChain(new X509Certificate[]{SIGNER, CA})
                .trustStoreParameters(TrustStoreParameters.newBuilder().certificateList(List.of(CA)).build())
                .signerTokenParameter(pkcs12Token()).x509CRLs(Set.of(CRL));
    }

    // Builds a fresh parameter object on each call, with alias "signer" and the keystore bytes and
    // password from above.
    static SignerTokenParameter pkcs12Token() {
        return SignerTokenParameter.newBuilder().keyAlias("signer").pkcs12TokenParameter(
                PKCS12TokenParameter.newBuilder().keyStoreContent(P12).keyStorePassword(P12_PASSWORD).build()).build();
    }

    // Uses the same trust anchor and CRL as signing, so a correct signature over the test PKI can
    // reach TOTAL_PASSED.
    SignatureVerificationResponse verify(Document signed) {
        return signatureService.verifyDocument(SignatureVerificationRequest.newBuilder().signatureToVerify(signed)
                .trustStoreParameters(TrustStoreParameters.newBuilder().certificateList(List.of(CA)).build())
                .x509CRLs(Set.of(CRL)).build());
    }

    // Makes a PDF with the given number of empty pages; try-with-resources closes both the
    // document and the stream once the bytes are copied out.
    static byte[] pdf(int pages) throws IOException {
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (int i = 0; i < pages; i++) {
                document.addPage(new PDPage());
            }
            document.save(out);
            return out.toByteArray();
        }
    }
}
