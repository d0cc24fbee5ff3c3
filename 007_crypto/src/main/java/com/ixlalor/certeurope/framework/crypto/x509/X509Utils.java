/*
 * Converts X.509 certificates between DER bytes, PEM text and Bouncy Castle certificate holders.
 * It also reads subject, validity, serial number and key-usage data from a holder. Each reader
 * takes a holder, so callers typically parse with fromDerToX509 or fromPemToX509 first. Checked IO
 * and certificate exceptions are rethrown unchecked.
 */
package com.ixlalor.certeurope.framework.crypto.x509;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.PEMWriter;
import org.joda.time.DateTime;
import org.springframework.stereotype.Service;

@Service
public class X509Utils {

    public X509CertificateHolder fromDerToX509(byte[] bytesOfCertificateAsDerFormat) {
        try {
            return new X509CertificateHolder(bytesOfCertificateAsDerFormat);
        }
        catch (IOException e) {
            // Bytes that are not a valid DER certificate surface as IllegalArgumentException with
            // the parse error as cause.
            throw new IllegalArgumentException("The following bytes couldn't be parsed as a DER : " + Arrays.asList(bytesOfCertificateAsDerFormat), e);
        }
    }

    public String fromX509ToPem(X509CertificateHolder x509CertificateHolder) {
        StringWriter stringWriter = new StringWriter();
        PEMWriter pemWriter = new PEMWriter(stringWriter);

        try {
            pemWriter.writeObject(x509CertificateHolder);
            // Flushing is needed before reading the StringWriter, or buffered PEM text may be
            // missing.
            pemWriter.flush();

            return stringWriter.toString();
        }
        catch (IOException e) {
            throw Throwables.propagate(e);
        }
    }

    public X509CertificateHolder fromPemToX509(String pem) {
        try {
            // readObject returns only the first PEM object. It returns null when the text holds no
            // PEM block, and a PEM object of another type fails the cast with ClassCastException.
            X509CertificateHolder x509 = (X509CertificateHolder) new PEMParser(new StringReader(pem)).readObject();

            if (x509 == null) {
                throw new IllegalArgumentException("The following string couldn't be parsed as PEM : " + pem);
            }

            return x509;
        }
        catch (IOException e) {
            throw Throwables.propagate(e);
        }
    }

    public BigInteger readSerialNumber(X509CertificateHolder x509) {
        return x509.getSerialNumber();
    }

    public Optional<String> readOrganisationInDn(X509CertificateHolder x509) {
        return readDnField(x509, BCStyle.O);
    }

    public Optional<String> readOrganisationUnitInDn(X509CertificateHolder x509) {
        return readDnField(x509, BCStyle.OU);
    }

    public String readDn(X509CertificateHolder x509) {
        return x509.getSubject().toString();
    }

    public DateTime readNotBefore(X509CertificateHolder x509) {
        return new DateTime(x509.getNotBefore());
    }

    public DateTime readNotAfter(X509CertificateHolder x509) {
        return new DateTime(x509.getNotAfter());
    }

    public Set<KeyUsage> readKeyUsages(X509CertificateHolder x509) {
        try {
            // The holder is converted to a JCA X509Certificate because that type exposes key usage
            // as a boolean array indexed by bit position.
            X509Certificate classicX509 = new JcaX509CertificateConverter().setProvider(new BouncyCastleProvider()).getCertificate(x509);

            boolean[] keyUsages = classicX509.getKeyUsage();

            HashSet<KeyUsage> res = Sets.newHashSet();

            // no key usage extension in the certificate
            if (keyUsages == null) {
                return res;
            }

            // Each true bit is mapped through KeyUsage.find. Set bits beyond index 8 have no
            // constant and are dropped, so the result holds at most nine entries.
            for (int i = 0; i < keyUsages.length; i++) {
                if (keyUsages[i]) {
                    Optional<KeyUsage> keyUsage = KeyUsage.find(i);

                    if (keyUsage.isPresent()) {
                        res.add(keyUsage.get());
                    }
                }
            }

            return res;
        }
        catch (CertificateException e) {
            throw Throwables.propagate(e);
        }
    }

    private Optional<String> readDnField(X509CertificateHolder x509, ASN1ObjectIdentifier asn1ObjectIdentifier) {
        RDN[] array = x509.getSubject().getRDNs(asn1ObjectIdentifier);

        if (array.length > 0) {
            // Only the first matching RDN, and within it only its first attribute value, is
            // returned. A subject with two O entries yields just the first one.
            return Optional.of(IETFUtils.valueToString(array[0].getFirst().getValue()));
        }

        return Optional.absent();
    }

    /**
     * Constants are numbered by key-usage bit position, from 0 for DIGITAL_SIGNATURE to 8 for
     * DECIPHER_ONLY, matching the array from getKeyUsage.
     */
    public static enum KeyUsage {

        DIGITAL_SIGNATURE(0),
        NON_REPUDIATION(1),
        KEY_ENCIPHERMENT(2),
        DATA_ENCIPHERMENT(3),
        KEY_AGREEMENT(4),
        KEY_CERTSIGN(5),
        CRL_SIGN(6),
        ENCIPHER_ONLY(7),
        DECIPHER_ONLY(8);

        private int indexInX509KeyUsagesBits;

        private KeyUsage(int indexInX509KeyUsagesBits) {
            this.indexInX509KeyUsagesBits = indexInX509KeyUsagesBits;
        }

        /**
         * A linear scan over the nine constants. For example, find(5) gives KEY_CERTSIGN and
         * find(9) gives absent.
         */
        public static Optional<KeyUsage> find(int indexInX509KeyUsagesBits) {
            for (KeyUsage keyUsage : values()) {
                if (indexInX509KeyUsagesBits == keyUsage.indexInX509KeyUsagesBits) {
                    return Optional.of(keyUsage);
                }
            }

            return Optional.absent();
        }
    }
}
