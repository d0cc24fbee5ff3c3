/*
 * Stand-in for the maker's commons library (com.ixlalor.certeurope.commons.certificate), which is not to be had:
 * only the members the app calls (CRL distribution points of a certificate, CRL download), parsing with BouncyCastle.
 */
package com.ixlalor.certeurope.commons.certificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1IA5String;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;

public class CertificateUtil {

    /**
     * @return the URIs of the certificate's CRL distribution points (empty without the extension)
     */
    public static List<String> getCrlDistributionPoints(X509Certificate certificate)
            throws CertificateParsingException, IOException {
        List<String> uris = new ArrayList<>();
        byte[] extension = certificate.getExtensionValue(Extension.cRLDistributionPoints.getId());
        if (extension == null) {
            return uris;
        }
        CRLDistPoint crlDistPoint = CRLDistPoint.getInstance(JcaX509ExtensionUtils.parseExtensionValue(extension));
        for (DistributionPoint point : crlDistPoint.getDistributionPoints()) {
            DistributionPointName name = point.getDistributionPoint();
            if (name == null || name.getType() != DistributionPointName.FULL_NAME) {
                continue;
            }
            for (GeneralName generalName : GeneralNames.getInstance(name.getName()).getNames()) {
                if (generalName.getTagNo() == GeneralName.uniformResourceIdentifier) {
                    uris.add(ASN1IA5String.getInstance(generalName.getName()).getString());
                }
            }
        }
        return uris;
    }

    /**
     * Downloads the CRL at the given URL: LDAP URLs through the LDAP strategy, the others through the web strategy.
     *
     * @param timeout connection and read timeout in milliseconds, 0 for none
     */
    public static X509CRL downloadCRL(String url, ExtWebStrategy webStrategy, ExtLDAPStrategy ldapStrategy,
            int timeout) throws Exception {
        byte[] crl = url.toLowerCase().startsWith("ldap") ? ldapStrategy.download(url, timeout)
                : webStrategy.download(url, timeout);
        return (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(crl));
    }
}
