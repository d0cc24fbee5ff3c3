/*
 * Stand-in for the signing part of a remote time-stamping authority (Cryptomathic / InfoCert TSA):
 * a CA of its own, a TSA certificate issued by it (critical extended key usage timeStamping) and RFC 3161
 * time-stamp responses signed with that certificate (BouncyCastle TimeStampResponseGenerator), plus the CA's CRL.
 */
package stubs.tsa;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Makes a CA and a TSA certificate at start-up and answers time-stamp requests with tokens signed by the TSA key.
 */
public class TimeStampAuthority {

    private static final Logger LOGGER = LoggerFactory.getLogger(TimeStampAuthority.class);

    /** ETSI EN 319 421 "best practices time-stamp policy", used when a request names no policy. */
    public static final String POLICY_OID = "0.4.0.2023.1.1";

    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

    private final KeyPair caKeys;
    private final X509Certificate caCertificate;
    private final KeyPair tsaKeys;
    private final X509Certificate tsaCertificate;
    private final TimeStampResponseGenerator responseGenerator;
    private final AtomicLong serial = new AtomicLong();
    private final AtomicLong crlNumber = new AtomicLong();

    /**
     * @param crlUrl where the CA's CRL is served (put in the TSA certificate as CRL distribution point), or null
     */
    public TimeStampAuthority(String crlUrl) throws GeneralSecurityException, IOException {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            // 3072 bits: DSS's default validation policy refuses smaller RSA keys on CRL signers from 2026 (LT, LTA)
            generator.initialize(3072);
            caKeys = generator.generateKeyPair();
            tsaKeys = generator.generateKeyPair();
            X500Name caName = new X500Name("CN=TKM Test TSA CA,O=TKM Test");
            JcaX509ExtensionUtils extensionUtils = new JcaX509ExtensionUtils();

            JcaX509v3CertificateBuilder ca = builder(caName, caName, caKeys.getPublic());
            ca.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
            ca.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
            ca.addExtension(Extension.subjectKeyIdentifier, false,
                    extensionUtils.createSubjectKeyIdentifier(caKeys.getPublic()));
            caCertificate = sign(ca);

            JcaX509v3CertificateBuilder tsa = builder(caName, new X500Name("CN=TKM Test TSA,O=TKM Test"),
                    tsaKeys.getPublic());
            tsa.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
            tsa.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature));
            tsa.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
            tsa.addExtension(Extension.authorityKeyIdentifier, false,
                    extensionUtils.createAuthorityKeyIdentifier(caCertificate));
            tsa.addExtension(Extension.subjectKeyIdentifier, false,
                    extensionUtils.createSubjectKeyIdentifier(tsaKeys.getPublic()));
            if (crlUrl != null) {
                GeneralNames names = new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, crlUrl));
                tsa.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {
                        new DistributionPoint(new DistributionPointName(names), null, null) }));
            }
            tsaCertificate = sign(tsa);

            TimeStampTokenGenerator tokenGenerator = new TimeStampTokenGenerator(
                    new JcaSimpleSignerInfoGeneratorBuilder().build(SIGNATURE_ALGORITHM, tsaKeys.getPrivate(),
                            tsaCertificate),
                    new JcaDigestCalculatorProviderBuilder().build().get(
                            new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)),
                    new ASN1ObjectIdentifier(POLICY_OID));
            tokenGenerator.addCertificates(new JcaCertStore(List.of(tsaCertificate, caCertificate)));
            responseGenerator = new TimeStampResponseGenerator(tokenGenerator, TSPAlgorithms.ALLOWED);
        } catch (OperatorCreationException | TSPException e) {
            throw new GeneralSecurityException("Cannot set up the time-stamping authority", e);
        }
        LOGGER.info("TSA certificate {} issued by {}", tsaCertificate.getSubjectX500Principal(),
                caCertificate.getSubjectX500Principal());
    }

    /**
     * Answers a DER time-stamp request with a DER time-stamp response: a token for the request's imprint
     * (and nonce, policy), or a rejection when the request is unreadable or asks for an unknown algorithm.
     */
    public byte[] respond(byte[] request) {
        try {
            TimeStampRequest timeStampRequest;
            try {
                timeStampRequest = new TimeStampRequest(request);
            } catch (IOException | RuntimeException e) {
                LOGGER.warn("Unreadable time-stamp request: {}", e.getMessage());
                return responseGenerator.generateFailResponse(PKIStatus.REJECTION, PKIFailureInfo.badDataFormat,
                        "unreadable request").getEncoded();
            }
            BigInteger tokenSerial = BigInteger.valueOf(serial.incrementAndGet());
            byte[] response = responseGenerator.generate(timeStampRequest, tokenSerial, new Date()).getEncoded();
            LOGGER.info("Time-stamp token {} for a {} imprint", tokenSerial,
                    timeStampRequest.getMessageImprintAlgOID());
            return response;
        } catch (TSPException | IOException e) {
            throw new IllegalStateException("Cannot make the time-stamp response", e);
        }
    }

    /** The CA's current CRL (nothing revoked), valid for a day. */
    public X509CRL currentCrl() throws GeneralSecurityException {
        try {
            Instant now = Instant.now();
            JcaX509v2CRLBuilder crl = new JcaX509v2CRLBuilder(caCertificate, Date.from(now));
            crl.setNextUpdate(Date.from(now.plus(Duration.ofDays(1))));
            crl.addExtension(Extension.cRLNumber, false, new CRLNumber(BigInteger.valueOf(crlNumber.incrementAndGet())));
            crl.addExtension(Extension.authorityKeyIdentifier, false,
                    new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(caCertificate));
            return new JcaX509CRLConverter().getCRL(crl.build(signer(caKeys.getPrivate())));
        } catch (OperatorCreationException | IOException e) {
            throw new GeneralSecurityException("Cannot make the CRL", e);
        }
    }

    public X509Certificate getCaCertificate() {
        return caCertificate;
    }

    public X509Certificate getTsaCertificate() {
        return tsaCertificate;
    }

    private static JcaX509v3CertificateBuilder builder(X500Name issuer, X500Name subject, PublicKey key) {
        Instant now = Instant.now();
        return new JcaX509v3CertificateBuilder(issuer, new BigInteger(64, new SecureRandom()),
                Date.from(now.minus(Duration.ofDays(1))), Date.from(now.plus(Duration.ofDays(365))), subject, key);
    }

    private X509Certificate sign(JcaX509v3CertificateBuilder builder)
            throws OperatorCreationException, GeneralSecurityException {
        X509CertificateHolder holder = builder.build(signer(caKeys.getPrivate()));
        return new JcaX509CertificateConverter().getCertificate(holder);
    }

    private static ContentSigner signer(PrivateKey key) throws OperatorCreationException {
        return new JcaContentSignerBuilder(SIGNATURE_ALGORITHM).build(key);
    }
}
