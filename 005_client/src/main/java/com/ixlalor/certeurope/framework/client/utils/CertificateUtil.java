package com.ixlalor.certeurope.framework.client.utils;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import iaik.asn1.ObjectID;

import java.security.Principal;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertificateUtil {

	private static final Logger LOGGER = LoggerFactory.getLogger(CertificateUtil.class);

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

		private static final Map<Integer, KeyUsage> mappings;

		static {
			mappings = ImmutableMap.copyOf(Arrays.stream(values()).collect(Collectors.toMap(u -> u.index, ku -> ku)));
		}

		public int index;

		private KeyUsage(int index) {
			this.index = index;
		}

		/**
		 * Find the {@link KeyUsage} associated to the given index
		 *
		 * @param i the key usage bit index
		 */
		public static Optional<KeyUsage> findByIndex(int i) {
			return Optional.ofNullable(mappings.get(i));
		}

	}

	public static enum ExtendedKeyUsage {
		serverAuth(iaik.x509.extensions.ExtendedKeyUsage.serverAuth),
		clientAuth(iaik.x509.extensions.ExtendedKeyUsage.clientAuth),
		codeSigning(iaik.x509.extensions.ExtendedKeyUsage.codeSigning),
		emailProtection(iaik.x509.extensions.ExtendedKeyUsage.emailProtection),
		ipsecEndSystem(iaik.x509.extensions.ExtendedKeyUsage.ipsecEndSystem),
		ipsecTunnel(iaik.x509.extensions.ExtendedKeyUsage.ipsecTunnel),
		ipsecUser(iaik.x509.extensions.ExtendedKeyUsage.ipsecUser),
		timeStamping(iaik.x509.extensions.ExtendedKeyUsage.timeStamping),
		ocspSigning(iaik.x509.extensions.ExtendedKeyUsage.ocspSigning),
		iKEIntermediate(iaik.x509.extensions.ExtendedKeyUsage.iKEIntermediate),
		microsoftSGC(iaik.x509.extensions.ExtendedKeyUsage.microsoftSGC),
		netscapeSGC(iaik.x509.extensions.ExtendedKeyUsage.netscapeSGC),
		tslSigning(iaik.x509.extensions.ExtendedKeyUsage.tslSigning);

		private static final Map<String, ExtendedKeyUsage> mappings;

		static {
			mappings = ImmutableMap
				.copyOf(Arrays.stream(values()).collect(Collectors.toMap(u -> u.oid.getID(), ku -> ku)));
		}

		private ObjectID oid;

		private ExtendedKeyUsage(ObjectID oid) {
			this.oid = oid;
		}

		/**
		 * Find the {@link ExtendedKeyUsage} associated to the given oid
		 *
		 * @param oid
		 */
		public static Optional<ExtendedKeyUsage> findByOid(String oid) {
			return Optional.ofNullable(mappings.get(oid));
		}

	}

	/**
	 * Extract the key usages of the certificate
	 *
	 * @param cert
	 * @return the list of the certificate's key usages as a list of {@link KeyUsage}
	 */
	public static Set<KeyUsage> readKeyUsage(X509Certificate cert) {
		boolean[] keyUsages = cert.getKeyUsage();
		HashSet<KeyUsage> res = Sets.newHashSet();

		if (keyUsages != null) {
			for (int i = 0; i < keyUsages.length; i++) {
				if (keyUsages[i]) {
					KeyUsage.findByIndex(i).ifPresent(u -> res.add(u));
				}
			}
		}

		return res;
	}


	/**
	 * Extract the extended key usages of the certificate
	 *
	 * @param cert
	 * @return the list of the certificate's extended key usages as a list of {@link ExtendedKeyUsage}
	 * @throws CertificateParsingException
	 */
	public static Set<ExtendedKeyUsage> readExtendendKeyUsage(X509Certificate cert) throws CertificateParsingException {
		List<String> oids = cert.getExtendedKeyUsage();

		// No extended key usage extension in the certificate
		if (oids == null) {
			return Sets.newHashSet();
		}

		return oids.stream()
			.filter(oid -> ExtendedKeyUsage.findByOid(oid).isPresent())
			.map(oid -> ExtendedKeyUsage.findByOid(oid).get())
			.collect(Collectors.toSet());
	}

	/**
	 * Extract Common Name from SubjectDN
	 *
	 * @param subjectDN
	 * @return the common name, or null if none is found
	 */
	public static String getCN(Principal subjectDN) {
		try {
			String dn = subjectDN.getName();
			Optional<Rdn> cnRdn = new LdapName(dn).getRdns().stream()
				.filter(rdn -> rdn.getType().equalsIgnoreCase("CN")).findFirst();

			if (!cnRdn.isPresent()) {
				return null;
			}

			return cnRdn.get().getValue().toString();
		} catch (InvalidNameException e) {
			LOGGER.error("Error while getting admin CN", e);
		}

		return null;
	}

}
