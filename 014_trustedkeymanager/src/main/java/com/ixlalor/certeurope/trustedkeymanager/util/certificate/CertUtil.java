/*
 * Fetches revocation lists for a certificate and filters certificates by issuer signature. getCRLs
 * reads the distribution points and returns a set holding at most one entry, from the first point
 * that downloads; it returns null if the points can't be read. getCertsWithAppropriateCA keeps the
 * non-null certificates whose signature verifies against the given CA's public key.
 */
package com.ixlalor.certeurope.trustedkeymanager.util.certificate;

import com.ixlalor.certeurope.commons.certificate.CertificateUtil;
import com.ixlalor.certeurope.commons.certificate.ExtLDAPStrategy;
import com.ixlalor.certeurope.commons.certificate.ExtWebStrategy;

import java.io.IOException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertUtil {
	private static final Logger LOGGER = LoggerFactory.getLogger(CertUtil.class);
	
	public static Set<X509CRL> getCRLs(X509Certificate x509Certificate) {
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug("Get CRL Distribution Points");
		}
		List<String> points = null;
		try {
			points = CertificateUtil.getCrlDistributionPoints(x509Certificate);
		} catch (CertificateParsingException | IOException e) {
			LOGGER.warn("Couldn't get CRL Distribution Points", e);
			// Returning null, not an empty set, lets callers tell an unreadable certificate apart
			// from one whose CRLs all failed to download.
			return null;
		}
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug("CRL Distribution Points found: " + points);
		}
		
		Set<X509CRL> crls = new HashSet<>();
		for (String point : points) {
			// Entries without a scheme separator are skipped with no download attempt.
			if(!point.contains("://")) {
				continue;
			}
			
			try {
				X509CRL crl = CertificateUtil.downloadCRL(point, new ExtWebStrategy(), new ExtLDAPStrategy(), 0);
				crls.add(crl);
			} catch (Exception e) {
				LOGGER.warn("Couldn't download CRL:" + point + " --> Try next one if available", e);
				// If every point fails, the returned set is empty.
				continue;
			}
			
			// Stop after the first CRL that was downloaded successfully
			break;
		}
		
		return crls;
	}
	
	public static List<X509Certificate> getCertsWithAppropriateCA(List<X509Certificate> certs, X509Certificate intermediateCA) {
		return certs.stream()
				.filter (Objects::nonNull)
				.filter (c -> {
					try {
						// Any exception excludes the certificate, so a null intermediateCA yields
						// an empty list rather than throwing.
						c.verify(intermediateCA.getPublicKey());
					} catch(Exception e) {
						return false;
					}
					
					return true;
				}).collect(Collectors.toList());
	}
}
