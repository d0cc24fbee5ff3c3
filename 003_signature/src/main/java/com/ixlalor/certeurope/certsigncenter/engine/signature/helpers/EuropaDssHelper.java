/*
 * Spring component that turns signature requests into DSS operations: one-shot signing with a
 * token connection, a split PAdES flow (data to sign, external signature value, then assembly),
 * signature validation, and PDF document timestamps. Certificate verifiers and DSSDocument
 * conversions come from EuropaDssHelperUtils, and SServiceUtil does the format-specific signing
 * work. Most public methods catch DSSException and rethrow it as SignatureException. signOperation
 * does not wrap errors itself; it leaves that to SServiceUtil.
 */
package com.ixlalor.certeurope.certsigncenter.engine.signature.helpers;

import com.ixlalor.certeurope.certsigncenter.engine.signature.data.enumeration.DocumentType;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.enumeration.SignatureType;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.Document;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.request.SignatureGenerationRequest;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.request.SignatureVerificationRequest;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.response.SignatureVerificationResponse;
import com.ixlalor.certeurope.certsigncenter.engine.signature.dss.SServiceUtil;
import com.ixlalor.certeurope.certsigncenter.engine.signature.exceptions.SignatureException;
import com.ixlalor.certeurope.certsigncenter.engine.signature.exceptions.UnknownSignatureTypeException;

import eu.europa.esig.dss.DSSDocument;
import eu.europa.esig.dss.DSSException;
import eu.europa.esig.dss.DSSUtils;
import eu.europa.esig.dss.DigestAlgorithm;
import eu.europa.esig.dss.FileDocument;
import eu.europa.esig.dss.InMemoryDocument;
import eu.europa.esig.dss.SignatureValue;
import eu.europa.esig.dss.ToBeSigned;
import eu.europa.esig.dss.asic.ASiCWithCAdESSignatureParameters;
import eu.europa.esig.dss.asic.signature.ASiCWithCAdESService;
import eu.europa.esig.dss.cades.CAdESSignatureParameters;
import eu.europa.esig.dss.cades.signature.CAdESService;
import eu.europa.esig.dss.client.crl.OnlineCRLSource;
import eu.europa.esig.dss.client.http.commons.CommonsDataLoader;
import eu.europa.esig.dss.pades.PAdESSignatureParameters;
import eu.europa.esig.dss.pades.signature.PAdESService;
import eu.europa.esig.dss.signature.DocumentSignatureService;
import eu.europa.esig.dss.token.SignatureTokenConnection;
import eu.europa.esig.dss.validation.CertificateVerifier;
import eu.europa.esig.dss.validation.SignaturePolicyProvider;
import eu.europa.esig.dss.validation.SignedDocumentValidator;
import eu.europa.esig.dss.validation.reports.Reports;
import eu.europa.esig.dss.x509.tsp.TSPSource;
import eu.europa.esig.dss.xades.XAdESSignatureParameters;
import eu.europa.esig.dss.xades.signature.XAdESService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;
import org.bouncycastle.tsp.TimeStampToken;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EuropaDssHelper {

	/**
	 * Used as both the id and the URL key under which a caller-supplied signature policy file is
	 * registered during validation.
	 */
	private static final String DEFAULT_POLICY_IDENTIFIER = "1.2.3.4.5.6";
	private Logger LOGGER = LoggerFactory.getLogger(EuropaDssHelper.class);

	@Autowired
	private EuropaDssHelperUtils europaDssHelperUtils;
	@Autowired
	private SServiceUtil sServiceUtil;

	/**
	 * Converts the request's document according to its document type and signs it with a service
	 * chosen by signature type. The result is named after the input with a "signed-" prefix, so
	 * "contract.pdf" comes back as "signed-contract.pdf".
	 */
	public Document signDocument(SignatureTokenConnection signatureTokenConnection, SignatureGenerationRequest signatureGenerationRequest) {

		try {
			LOGGER.debug("call sign document ");
			CertificateVerifier certificateVerifier = europaDssHelperUtils.getCertificateVerifier(signatureGenerationRequest);

			DSSDocument documentToSign = europaDssHelperUtils.getDssDocument(signatureGenerationRequest.getDocumentToSign(),
					signatureGenerationRequest.getDocumentType());

			DSSDocument dssDocumentSigned = callDocumentSignatureService(signatureGenerationRequest, certificateVerifier, signatureTokenConnection, documentToSign);

			return europaDssHelperUtils.getDocument(dssDocumentSigned, "signed-" + documentToSign.getName());

		} catch (DSSException e) {
			LOGGER.error("error when sign document ", e);
			throw new SignatureException(e);
		}

	}

	/**
	 * First step of the split flow, and always PAdES whatever the request's signature type. The
	 * document is wrapped in memory straight from its content and name; it does not go through
	 * getDssDocument, so the document type is not consulted here.
	 */
	public ToBeSigned getDataToBeSigned(SignatureGenerationRequest signatureGenerationRequest, X509Certificate signerCertificate) {

		try {
			LOGGER.debug("call get data to be signed ");
			CertificateVerifier certificateVerifier = europaDssHelperUtils.getCertificateVerifier(signatureGenerationRequest);

			DSSDocument documentToSign = new InMemoryDocument(signatureGenerationRequest.getDocumentToSign().getContent(),
					signatureGenerationRequest.getDocumentToSign().getName());

			DocumentSignatureService<PAdESSignatureParameters> padesService = new PAdESService(certificateVerifier);

			return sServiceUtil.getDataToSign(padesService, signatureGenerationRequest, documentToSign, signerCertificate);
		} catch (DSSException e) {
			LOGGER.error("error with get data to be signed  ", e);
			throw new SignatureException(e);
		}

	}

	/**
	 * Second step of the split flow. It rebuilds a PAdES service and the document from the same
	 * request and certificate as the first step, then has SServiceUtil embed the externally
	 * produced signature value.
	 */
	public Document getSignedDocument(SignatureValue signatureValue, SignatureGenerationRequest signatureGenerationRequest, X509Certificate signerCertificate) {
		try {
			LOGGER.debug("get signed document");
			CertificateVerifier certificateVerifier = europaDssHelperUtils.getCertificateVerifier(signatureGenerationRequest);

			DSSDocument documentToSign = europaDssHelperUtils.getDssDocument(signatureGenerationRequest.getDocumentToSign(),
					signatureGenerationRequest.getDocumentType());

			DocumentSignatureService<PAdESSignatureParameters> padesService = new PAdESService(certificateVerifier);

			DSSDocument dssDocumentSigned = sServiceUtil.getSignedDocument(signatureValue, padesService, signatureGenerationRequest, certificateVerifier, documentToSign,
					signerCertificate);

			return europaDssHelperUtils.getDocument(dssDocumentSigned, "signed-" + documentToSign.getName());

		} catch (DSSException e) {
			LOGGER.error("error with get signed document ", e);
			throw new SignatureException(e);
		}
	}

	/**
	 * Delegates directly to SServiceUtil; unlike the other public methods, it wraps no
	 * DSSException here.
	 */
	public SignatureValue signOperation(SignatureTokenConnection signatureTokenConnection, ToBeSigned dataToSign, DigestAlgorithm digestAlgorithm) throws SignatureException {
		LOGGER.debug("sign digest ");
		return sServiceUtil.signOperation(signatureTokenConnection, dataToSign, digestAlgorithm);
	}

	/**
	 * Only the format family decides the service here. The baseline level (B, T, LT, LTA) is read
	 * by SServiceUtil from the request. A new service and a new parameter object are built on each
	 * call, and any type not listed throws UnknownSignatureTypeException.
	 */
	private DSSDocument callDocumentSignatureService(SignatureGenerationRequest signatureGenerationRequest, CertificateVerifier certificateVerifier,
			SignatureTokenConnection signatureTokenConnection, DSSDocument documentToSign) throws DSSException {

		SignatureType signatureType = signatureGenerationRequest.getSignatureType();
		LOGGER.debug("call sign document with signatureType " + signatureType.name());

		switch (signatureType) {
		case CAdES_BASELINE_B:
		case CAdES_BASELINE_T:
		case CAdES_BASELINE_LT:
		case CAdES_BASELINE_LTA:
			DocumentSignatureService<CAdESSignatureParameters> cadesService = new CAdESService(certificateVerifier);
			CAdESSignatureParameters cadesParameters = new CAdESSignatureParameters();
			return sServiceUtil.signDocument(cadesParameters, cadesService, signatureGenerationRequest, certificateVerifier, documentToSign, signatureTokenConnection);

		case XAdES_BASELINE_B:
		case XAdES_BASELINE_T:
		case XAdES_BASELINE_LT:
		case XAdES_BASELINE_LTA:
			DocumentSignatureService<XAdESSignatureParameters> xadesService = new XAdESService(certificateVerifier);
			XAdESSignatureParameters xadesParameters = new XAdESSignatureParameters();
			return sServiceUtil.signDocument(xadesParameters, xadesService, signatureGenerationRequest, certificateVerifier, documentToSign, signatureTokenConnection);

		case PAdES_BASELINE_B:
		case PAdES_BASELINE_T:
		case PAdES_BASELINE_LT:
		case PAdES_BASELINE_LTA:
			DocumentSignatureService<PAdESSignatureParameters> padesService = new PAdESService(certificateVerifier);
			PAdESSignatureParameters padesParameters = new PAdESSignatureParameters();
			return sServiceUtil.signDocument(padesParameters, padesService, signatureGenerationRequest, certificateVerifier, documentToSign, signatureTokenConnection);

		case ASiC_S_BASELINE_B:
		case ASiC_S_BASELINE_T:
		case ASiC_S_BASELINE_LT:
		case ASiC_S_BASELINE_LTA:
		case ASiC_E_BASELINE_B:
		case ASiC_E_BASELINE_T:
		case ASiC_E_BASELINE_LT:
		case ASiC_E_BASELINE_LTA:
			// ASiC-S and ASiC-E both use the CAdES-based container service; which container is
			// built is left to SServiceUtil and the request.
			DocumentSignatureService<ASiCWithCAdESSignatureParameters> asicService = new ASiCWithCAdESService(certificateVerifier);
			ASiCWithCAdESSignatureParameters asicSignatureParameters = new ASiCWithCAdESSignatureParameters();
			return sServiceUtil.signDocument(asicSignatureParameters, asicService, signatureGenerationRequest, certificateVerifier, documentToSign, signatureTokenConnection);

		default:
			throw new UnknownSignatureTypeException();
		}

	}

	public SignatureVerificationResponse verifyDocument(final SignatureVerificationRequest signatureVerificationRequest) {
		try {
			// The document to verify is always treated as inline content, whatever form the
			// request uses for signing.
			final DSSDocument document = europaDssHelperUtils.getDssDocument(signatureVerificationRequest.getDocumentToVerify(), DocumentType.INLINE);

			final SignedDocumentValidator validator = SignedDocumentValidator.fromDocument(document);
			// Detached contents are attached only when supplied, so signatures that do not embed
			// their signed data can be checked against the original files.
			if (signatureVerificationRequest.getDetachedContents() != null) {
				validator.setDetachedContents(europaDssHelperUtils.createDetachedContents(signatureVerificationRequest.getDetachedContents()));
			}
			validator.setCertificateVerifier(getCertificateVerifier(signatureVerificationRequest));
			// A supplied policy file is registered under the fixed identifier only; a signature
			// that points to any other policy id or URL will not find it.
			if (signatureVerificationRequest.getPolicyFile() != null) {
				final FileDocument policyFile = new FileDocument(signatureVerificationRequest.getPolicyFile());
				validator.setSignaturePolicyProvider(createSignaturePolicyProvider(policyFile));
			}

			final Reports reports;
			// A custom validation policy replaces DSS's default policy; without one, the library's
			// default rules apply.
			if (signatureVerificationRequest.getValidationPolicyFile() != null) {
				reports = validator
						.validateDocument(signatureVerificationRequest.getValidationPolicyFile());
			} else {
				reports = validator.validateDocument();
			}

			return europaDssHelperUtils.getSignatureVerificationResponse(reports);
		} catch (DSSException e) {
			throw new SignatureException(e);
		}
	}

	private SignaturePolicyProvider createSignaturePolicyProvider(final FileDocument policyFile) {
		final SignaturePolicyProvider spp = new SignaturePolicyProvider();
		final Map<String, DSSDocument> signaturePoliciesByUrl = new HashMap<String, DSSDocument>();
		// The same map is used for both lookups, so the file is found whether the signature refers
		// to its policy by id or by URL, as long as that reference equals
		// DEFAULT_POLICY_IDENTIFIER.
		signaturePoliciesByUrl.put(DEFAULT_POLICY_IDENTIFIER, policyFile);
		spp.setSignaturePoliciesById(signaturePoliciesByUrl);
		spp.setSignaturePoliciesByUrl(signaturePoliciesByUrl);
		return spp;
	}

	/**
	 * Adds a PDF document timestamp to the given bytes and returns the updated PDF. The digest
	 * algorithm is resolved by name with DigestAlgorithm.forName, and tsUrl selects the TSP source
	 * through SServiceUtil.
	 */
	public byte[] timestampDocument(String digestAlgorithm, byte[] documentToSign, String tsUrl) {
		LOGGER.debug("start timestamp document");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PDDocument doc = null;

		try {
			doc = PDDocument.load(documentToSign);
			PDSignature signature = new PDSignature();

			signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
			// The ETSI.RFC3161 subfilter together with the DocTimeStamp type marks this entry as a
			// document timestamp rather than a signer's signature.
			signature.setSubFilter(COSName.getPDFName("ETSI.RFC3161"));
			signature.setType(COSName.DOC_TIME_STAMP);
			signature.setSignDate(Calendar.getInstance());

			SignatureInterface signatureInterface = new SignatureInterface() {

				@Override
				public byte[] sign(InputStream content) throws IOException {
					try {
						TSPSource tspSource = sServiceUtil.getTSPSource(tsUrl);

						byte[] digest = DSSUtils.digest(DigestAlgorithm.forName(digestAlgorithm), content);

						TimeStampToken token = tspSource.getTimeStampResponse(DigestAlgorithm.forName(digestAlgorithm), digest);
						return token.getEncoded();

					} catch (Exception e) {
						LOGGER.error("enable to timestamp document " + e.getMessage(), e);
						throw new IOException(e);
					}
				}
			};

			doc.addSignature(signature, signatureInterface);

			// The update is appended to the original bytes instead of rewriting the file, which
			// keeps any earlier signatures byte-for-byte intact.
			doc.saveIncremental(out);

			return out.toByteArray();
		} catch (DSSException | IOException e) {
			LOGGER.error(" can not timestamp document ", e);
			throw new SignatureException(e);
		} finally {
			// Both resources are closed on every path; closeQuietly tolerates a null doc when
			// loading failed.
			IOUtils.closeQuietly(doc);
			IOUtils.closeQuietly(out);
		}
	}

	/**
	 * Adds online CRL fetching only when the request supplies no CRLs and its type is PAdES B or
	 * T. In every other case the verifier is returned exactly as EuropaDssHelperUtils built it.
	 */
	private CertificateVerifier getCertificateVerifier(SignatureVerificationRequest signatureVerificationRequest) {

		CertificateVerifier verifier = europaDssHelperUtils.getCertificateVerifier(signatureVerificationRequest);

		if ((signatureVerificationRequest.getX509CRLs() == null || signatureVerificationRequest.getX509CRLs().isEmpty())
				&& (SignatureType.PAdES_BASELINE_B.equals(signatureVerificationRequest.getSignatureType())
						|| SignatureType.PAdES_BASELINE_T.equals(signatureVerificationRequest.getSignatureType()))) {
			
			CommonsDataLoader commonsDataLoader = new CommonsDataLoader();
			final OnlineCRLSource crlSource = new OnlineCRLSource();
			crlSource.setDataLoader(commonsDataLoader);
			verifier.setCrlSource(crlSource);
		}

		return verifier;
	}

}
