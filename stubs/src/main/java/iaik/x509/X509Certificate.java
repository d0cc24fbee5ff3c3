// Stand-in for IAIK-JCE's iaik.x509.X509Certificate: a certificate parsed by BouncyCastle, with the extensions the
// program reads as IAIK's extension classes.
package iaik.x509;

import iaik.asn1.ObjectID;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.CRLDistributionPoints;
import iaik.x509.extensions.CertificatePolicies;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509CertificateHolder;

/**
 * Unlike IAIK's class, which extends java.security.cert.X509Certificate, this one extends nothing
 * and offers only the serial, the fingerprint and a few extensions.
 */
public class X509Certificate {

    private final X509CertificateHolder certificate;

    public X509Certificate(InputStream in) throws CertificateException, IOException {
        try {
            this.certificate = new X509CertificateHolder(Certificate.getInstance(in.readAllBytes()));
        } catch (IllegalArgumentException e) {
            throw new CertificateException("Not an X.509 certificate", e);
        }
    }

    /** The extension of this type, or null when the certificate has none (or one this stand-in does not read). */
    public V3Extension getExtension(ObjectID type) {
        Extension extension = certificate.getExtension(new ASN1ObjectIdentifier(type.getID()));
        if (extension == null) {
            return null;
        }
        String id = type.getID();
        if (id.equals(CRLDistributionPoints.oid.getID())) {
            return new CRLDistributionPoints(extension.getParsedValue());
        } else if (id.equals(AuthorityKeyIdentifier.oid.getID())) {
            return new AuthorityKeyIdentifier(extension.getParsedValue());
        } else if (id.equals(SubjectKeyIdentifier.oid.getID())) {
            return new SubjectKeyIdentifier(extension.getParsedValue());
        } else if (id.equals(CertificatePolicies.oid.getID())) {
            return new CertificatePolicies(extension.getParsedValue());
        } else if (id.equals(BasicConstraints.oid.getID())) {
            return new BasicConstraints(extension.getParsedValue());
        }
        return null;
    }

    public BigInteger getSerialNumber() {
        return certificate.getSerialNumber();
    }

    /** The SHA-1 fingerprint of the encoded certificate. */
    public byte[] getFingerprint() {
        try {
            return MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded());
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
