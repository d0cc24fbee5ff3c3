package com.ixlalor.certeurope.commons.certificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;

/**
 * CRL distribution points of a certificate, and download of a CRL from one of them.
 */
public class CertificateUtil {

    private CertificateUtil() {
    }

    /**
     * @param certificate the certificate
     * @return the URIs of the full names of the certificate's CRL distribution points, empty without the extension
     * @throws CertificateParsingException if the extension is not a CRLDistributionPoints structure
     * @throws IOException if the extension can't be decoded
     */
    public static List<String> getCrlDistributionPoints(X509Certificate certificate) throws CertificateParsingException, IOException {
        List<String> points = new ArrayList<>();
        byte[] extension = certificate.getExtensionValue(Extension.cRLDistributionPoints.getId());
        if (extension == null) {
            return points;
        }
        CRLDistPoint distPoint;
        try {
            distPoint = CRLDistPoint.getInstance(ASN1Primitive.fromByteArray(ASN1OctetString.getInstance(extension).getOctets()));
        } catch (IllegalArgumentException e) {
            throw new CertificateParsingException(e);
        }
        for (DistributionPoint point : distPoint.getDistributionPoints()) {
            DistributionPointName name = point.getDistributionPoint();
            if (name == null || name.getType() != DistributionPointName.FULL_NAME) {
                continue;
            }
            for (GeneralName generalName : GeneralNames.getInstance(name.getName()).getNames()) {
                if (generalName.getTagNo() == GeneralName.uniformResourceIdentifier) {
                    points.add(DERIA5String.getInstance(generalName.getName()).getString());
                }
            }
        }
        return points;
    }

    /**
     * Downloads a CRL (DER or PEM), over LDAP for an ldap:// URL, else over HTTP(S).
     *
     * @param url the distribution point
     * @param webStrategy the HTTP(S) download
     * @param ldapStrategy the LDAP download
     * @param timeout connect and read timeout in milliseconds, 0 for none
     * @return the CRL
     */
    public static X509CRL downloadCRL(String url, ExtWebStrategy webStrategy, ExtLDAPStrategy ldapStrategy, int timeout)
            throws IOException, CRLException, CertificateException {
        byte[] content = url.toLowerCase(Locale.ROOT).startsWith("ldap")
                ? ldapStrategy.download(url, timeout)
                : webStrategy.download(url, timeout);
        return (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(content));
    }
}
