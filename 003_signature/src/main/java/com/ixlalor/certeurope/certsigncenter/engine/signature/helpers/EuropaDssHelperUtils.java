/*
 * Converts between the application's document, request and report types and the EU DSS library's
 * types, and builds the objects DSS needs to sign and validate. The two getCertificateVerifier
 * overloads run the same steps: check the request's CRLs are current, turn them into PEM streams
 * through convertToByteArrays, set them as the CRL source, then attach trust anchors through
 * setTrustedCertSource. getSignatureVerificationResponse walks a DSS Reports object and builds one
 * SignatureVerificationInfo per signature id. The class holds no mutable state, so one Spring bean
 * instance can serve every caller.
 */
package com.ixlalor.certeurope.certsigncenter.engine.signature.helpers;

import com.google.common.base.Strings;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.enumeration.DocumentType;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.Document;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.SignatureVerificationInfo;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.TrustStoreParameters;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.signer.token.PKCS12TokenParameter;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.request.BaseSignatureRequest;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.request.SignatureGenerationRequest;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.request.SignatureVerificationRequest;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.response.SignatureVerificationResponse;
import com.ixlalor.certeurope.certsigncenter.engine.signature.helpers.token.IAIKPKCS11SignatureToken;
import com.ixlalor.certeurope.certsigncenter.engine.signature.helpers.token.PKCS11ProviderObject;

import eu.europa.esig.dss.DSSDocument;
import eu.europa.esig.dss.DSSException;
import eu.europa.esig.dss.InMemoryDocument;
import eu.europa.esig.dss.token.AbstractSignatureTokenConnection;
import eu.europa.esig.dss.token.Pkcs12SignatureToken;
import eu.europa.esig.dss.validation.CertificateVerifier;
import eu.europa.esig.dss.validation.CommonCertificateVerifier;
import eu.europa.esig.dss.validation.reports.Reports;
import eu.europa.esig.dss.x509.CertificateToken;
import eu.europa.esig.dss.x509.CommonTrustedCertificateSource;
import eu.europa.esig.dss.x509.KeyStoreCertificateSource;
import eu.europa.esig.dss.x509.crl.CRLSource;
import eu.europa.esig.dss.x509.crl.ExternalResourcesCRLSource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class EuropaDssHelperUtils {

	private static final Logger LOGGER = LoggerFactory.getLogger(EuropaDssHelperUtils.class);

	/**
	 * Line separator for the MIME Base64 encoder, giving CRLF line endings inside the PEM body.
	 */
	private static final byte[] CRLF = new byte[] { 13, 10 };

	private static final String BEGIN_CRL = "-----BEGIN X509 CRL-----";

	private static final String END_CRL = "-----END X509 CRL-----";

	/**
	 * Keystore format passed to KeyStoreCertificateSource when a trust store is read from a file.
	 */
	private static final String TRUSTSTORE_TYPE = "JKS";

	/**
	 * Maps each application document to an in-memory DSS document in the same order; an empty
	 * input list gives an empty result.
	 */
	public List<DSSDocument> createDetachedContents(List<Document> detachedContents) {
		List<DSSDocument> docs = new ArrayList<DSSDocument>();
		for (Document doc : detachedContents) {
			docs.add(new InMemoryDocument(doc.getContent(), doc.getName()));
		}
		return docs;
	}

	/**
	 * INLINE documents carry their full bytes, while REFERENCE documents are built only from a
	 * digest value and a name.
	 */
	public DSSDocument getDssDocument(Document document, DocumentType documentType) {
		switch (documentType) {
		case INLINE:
			return new InMemoryDocument(document.getContent(), document.getName());
		case REFERENCE:
			return new ReferencedDocument(document.getDigestValue(), document.getName());

		}
		// Reached for any enum constant that has no case above.
		throw new DSSException("unknown document type");
	}

	public Document getDocument(DSSDocument dssDocument, String documentName) {
		Document document;
		try {
			// Reads the whole DSS stream into memory, and uses documentName only when the DSS
			// document has no name of its own.
			document = Document.newBuilder()
					.content(IOUtils.toByteArray(dssDocument.openStream()))
					.name(dssDocument.getName() != null ? dssDocument.getName() : documentName)
					.build();
		} catch (IOException e) {
			throw new DSSException(e);
		}
		return document;
	}

	public SignatureVerificationResponse getSignatureVerificationResponse(Reports reports) {
		// Set the result fields
		SignatureVerificationResponse signatureVerificationResponse = new SignatureVerificationResponse();
		signatureVerificationResponse.setSignatureVerificationInfoList(getSignatureVerificationInfoList(reports));
		return signatureVerificationResponse;
	}

	/**
	 * Builds a verifier used while generating a signature; the steps are the same as in the
	 * verification overload.
	 */
	public CertificateVerifier getCertificateVerifier(SignatureGenerationRequest signatureGenerationRequest) {
		CertificateVerifier verifier = new CommonCertificateVerifier();
		try {
			// This exception is caught by the generic handler below, so a null CRL list is only
			// logged and the verifier gets no CRL source.
			if (signatureGenerationRequest == null || signatureGenerationRequest.getX509CRLs() == null) {
				throw new Exception("Signature Generation Request or CRL list is null");
			}

			// Every CRL must have a nextUpdate later than now; for example, a CRL whose nextUpdate
			// was an hour ago, or one with no nextUpdate, fails the check. An empty set passes,
			// and its CRL source then holds no CRLs.
			if (!signatureGenerationRequest.getX509CRLs().stream()
					.allMatch(x509CRL -> x509CRL.getNextUpdate() != null && Instant.now().isBefore(x509CRL.getNextUpdate().toInstant()))) {
				throw new DSSException("One or more CRL is out of date");
			}
			CRLSource crlSource = new ExternalResourcesCRLSource(convertToByteArrays(signatureGenerationRequest.getX509CRLs()));
			verifier.setCrlSource(crlSource);
		} catch (DSSException e) {
			throw e;
		} catch (Exception e) {
			LOGGER.error("Could not set CRL source : " + e.getMessage(), e);
		}

		// Trust anchors are set even when the CRL source could not be set up.
		setTrustedCertSource(verifier, signatureGenerationRequest);

		return verifier;
	}

	/**
	 * Same steps as the generation overload, applied to a verification request.
	 */
	public CertificateVerifier getCertificateVerifier(SignatureVerificationRequest signatureVerificationRequest) {
		CertificateVerifier verifier = new CommonCertificateVerifier();
		try {
			if (signatureVerificationRequest == null || signatureVerificationRequest.getX509CRLs() == null) {
				throw new Exception("Signature Verification Request or CRL list is null");
			}

			if (!signatureVerificationRequest.getX509CRLs().stream()
					.allMatch(x509CRL -> x509CRL.getNextUpdate() != null && Instant.now().isBefore(x509CRL.getNextUpdate().toInstant()))) {
				throw new DSSException("One or more CRL is out of date");
			}
			CRLSource crlSource = new ExternalResourcesCRLSource(convertToByteArrays(signatureVerificationRequest.getX509CRLs()));
			verifier.setCrlSource(crlSource);
		} catch (DSSException e) {
			throw e;
		} catch (Exception e) {
			LOGGER.error("Could not set CRL source : " + e.getMessage(), e);
		}

		setTrustedCertSource(verifier, signatureVerificationRequest);

		return verifier;
	}

	/**
	 * Produces one PEM-encoded stream per CRL, in the set's iteration order.
	 */
	public InputStream[] convertToByteArrays(Set<X509CRL> x509crLs) throws Exception {
		List<InputStream> array = new ArrayList<InputStream>();
		for (X509CRL x509crl : x509crLs) {
			array.add(convertToByteArray(x509crl));
		}
		return array.toArray(new InputStream[array.size()]);
	}

	/**
	 * Wraps the DER bytes in BEGIN and END X509 CRL lines so the stream is PEM text.
	 */
	private InputStream convertToByteArray(X509CRL x509crl) throws Exception {
		StringBuilder sb = new StringBuilder();
		sb.append(BEGIN_CRL).append("\n");
		// Base64 body lines hold at most 64 characters and end in CRLF; for example, a 100-byte
		// CRL encodes to 136 characters, split into lines of 64, 64 and 8.
		sb.append(Base64.getMimeEncoder(64, CRLF).encodeToString(x509crl.getEncoded())).append("\n");
		sb.append(END_CRL);
		return new ByteArrayInputStream(sb.toString()
				.getBytes());
	}

	/**
	 * Replaces the verifier's trusted source with a new one filled according to the trust store
	 * type of the request.
	 */
	public void setTrustedCertSource(CertificateVerifier certificateVerifier, BaseSignatureRequest signatureRequest) {
		TrustStoreParameters trustStoreParameters = signatureRequest.getTrustStoreParameters();
		CommonTrustedCertificateSource commonTrustedCertificateSource = new CommonTrustedCertificateSource();

		// A JKS_FILE store is loaded from disk, while CERTIFICATE_LIST adds each certificate as a
		// trusted token.
		switch (trustStoreParameters.getTrustStoreType()) {
		case JKS_FILE:
			KeyStoreCertificateSource keyStoreCertificateSource = createTruststoreSource(trustStoreParameters);
			commonTrustedCertificateSource.importAsTrusted(keyStoreCertificateSource);
			break;
		case CERTIFICATE_LIST:
			List<X509Certificate> certificateList = trustStoreParameters.getCertificateList();
			for (X509Certificate certificate : certificateList) {
				commonTrustedCertificateSource.addCertificate(new CertificateToken(certificate), null);
			}
			break;
		// Any other type leaves the trusted source empty, but it is still set on the verifier.
		default:
			break;
		}

		certificateVerifier.setTrustedCertSource(commonTrustedCertificateSource);
	}

	/**
	 * Reads the whole trust store file into memory and opens it as a JKS keystore with the
	 * configured password; on any error it logs and returns null.
	 */
	private KeyStoreCertificateSource createTruststoreSource(TrustStoreParameters trustStoreParameters) {
		try {
			return new KeyStoreCertificateSource(
					new ByteArrayInputStream(FileUtils.readFileToByteArray(trustStoreParameters.getTrustStore())),
					TRUSTSTORE_TYPE, trustStoreParameters.getTrustStorePassword());
		} catch (Exception e) {
			LOGGER.error("Could not load truststore : " + e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Produces one entry per signature id from the simple report, in the report's order.
	 */
	private List<SignatureVerificationInfo> getSignatureVerificationInfoList(Reports reports) {
		List<SignatureVerificationInfo> signatureVerificationInfoList = new ArrayList<SignatureVerificationInfo>();
		List<String> signatureIdList = reports.getSimpleReport()
				.getSignatureIdList();
		for (String signatureId : signatureIdList) {
			signatureVerificationInfoList.add(getSignatureVerificationInfo(reports, signatureId));
		}

		return signatureVerificationInfoList;
	}

	/**
	 * The signer certificate id is taken from the diagnostic data and then used to look up the
	 * signer DN, serial number and issuer DN.
	 */
	private SignatureVerificationInfo getSignatureVerificationInfo(Reports reports, String signatureId) {
		SignatureVerificationInfo signatureVerificationInfo = new SignatureVerificationInfo();
		String signerCertificateId = reports.getDiagnosticData()
				.getSigningCertificateId(signatureId);

		signatureVerificationInfo.setSignatureFormat(reports.getSimpleReport()
				.getSignatureFormat(signatureId));
		signatureVerificationInfo.setSignerName(reports.getDiagnosticData()
				.getCertificateDN(signerCertificateId));
		signatureVerificationInfo.setSigningTime(reports.getDiagnosticData()
				.getSignatureDate(signatureId));
		signatureVerificationInfo.setValid(reports.getSimpleReport()
				.isSignatureValid(signatureId));
		// For invalid signatures only, the context lists each error from the simple report on its
		// own line after an "Error list" header.
		if (!signatureVerificationInfo.isValid()) {
			StringBuilder sb = new StringBuilder("Error list : \n");
			for (String info : reports.getSimpleReport()
					.getErrors(signatureId)) {
				sb.append(info)
						.append("\n");
			}
			signatureVerificationInfo.setContext(sb.toString());
		}
		signatureVerificationInfo.setSerialNumber(reports.getDiagnosticData()
				.getCertificateSerialNumber(signerCertificateId));
		signatureVerificationInfo.setIssuerDn(reports.getDiagnosticData()
				.getCertificateIssuerDN(signerCertificateId));

		// Stores the full XML detailed report for every signature, so every entry of one response
		// holds the same report bytes.
		signatureVerificationInfo.setReport(reports.getXmlDetailedReport()
				.getBytes());

		// The XML simple report is copied only when it is present and not empty.
		if (!Strings.isNullOrEmpty(reports.getXmlSimpleReport())) {
			signatureVerificationInfo.setSimpleReport(reports.getXmlSimpleReport()
					.getBytes());
		}

		return signatureVerificationInfo;
	}

	public AbstractSignatureTokenConnection getPkcs11SignatureToken(PKCS11ProviderObject pkcs11ProviderObject, String keyAlias) {
		return new IAIKPKCS11SignatureToken(pkcs11ProviderObject, keyAlias);
	}

	/**
	 * A null keystore password becomes a null char array in the PasswordProtection; the PKCS#12
	 * content is read from the byte array in memory.
	 */
	public AbstractSignatureTokenConnection getPkcs12SignatureToken(PKCS12TokenParameter parameter) {
		char[] password = parameter.getKeyStorePassword() == null ? null : parameter.getKeyStorePassword()
				.toCharArray();
		KeyStore.PasswordProtection passwordProtection = new KeyStore.PasswordProtection(password);
		return new Pkcs12SignatureToken(
				new ByteArrayInputStream(parameter.getKeyStoreContent()), passwordProtection);
	}
}
