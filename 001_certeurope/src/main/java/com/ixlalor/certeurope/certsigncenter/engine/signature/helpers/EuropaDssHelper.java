/*
 * Signs and verifies documents through the EU DSS library on behalf of request objects. One-shot
 * signing converts the request's document, picks a CAdES, XAdES, PAdES or ASiC service from the
 * signature type and hands it with the token connection to SServiceUtil; the second signing path
 * differs only by building its own lenient certificate verifier and calling SServiceUtil's
 * no-status-check variant. Two-step PAdES signing runs getDataToBeSigned, then signOperation or
 * signDigest, then getSignedDocument, and keeps no state between these calls. Verification builds
 * a validator from the document, adds detached contents, policies and a verifier, and maps the DSS
 * reports to a response.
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

import eu.europa.esig.dss.alert.LogOnStatusAlert;
import eu.europa.esig.dss.asic.cades.ASiCWithCAdESSignatureParameters;
import eu.europa.esig.dss.asic.cades.ASiCWithCAdESTimestampParameters;
import eu.europa.esig.dss.asic.cades.signature.ASiCWithCAdESService;
import eu.europa.esig.dss.cades.CAdESSignatureParameters;
import eu.europa.esig.dss.cades.signature.CAdESService;
import eu.europa.esig.dss.cades.signature.CAdESTimestampParameters;
import eu.europa.esig.dss.enumerations.ASiCContainerType;
import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.DSSException;
import eu.europa.esig.dss.model.Digest;
import eu.europa.esig.dss.model.FileDocument;
import eu.europa.esig.dss.model.InMemoryDocument;
import eu.europa.esig.dss.model.SignatureValue;
import eu.europa.esig.dss.model.ToBeSigned;
import eu.europa.esig.dss.pades.PAdESSignatureParameters;
import eu.europa.esig.dss.pades.PAdESTimestampParameters;
import eu.europa.esig.dss.pades.signature.PAdESService;
import eu.europa.esig.dss.service.crl.OnlineCRLSource;
import eu.europa.esig.dss.service.http.commons.CommonsDataLoader;
import eu.europa.esig.dss.signature.DocumentSignatureService;
import eu.europa.esig.dss.token.SignatureTokenConnection;
import eu.europa.esig.dss.validation.CertificateVerifier;
import eu.europa.esig.dss.validation.CommonCertificateVerifier;
import eu.europa.esig.dss.validation.SignaturePolicyProvider;
import eu.europa.esig.dss.validation.SignedDocumentValidator;
import eu.europa.esig.dss.validation.reports.Reports;
import eu.europa.esig.dss.xades.XAdESSignatureParameters;
import eu.europa.esig.dss.xades.XAdESTimestampParameters;
import eu.europa.esig.dss.xades.signature.XAdESService;

import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EuropaDssHelper {

	/**
	 * Key under which a supplied signature policy file is registered in
	 * createSignaturePolicyProvider, both as identifier and as URL. Only a signature whose policy
	 * reference equals this exact string resolves to that file.
	 */
	private static final String DEFAULT_POLICY_IDENTIFIER = "1.2.3.4.5.6";

	private Logger LOGGER = LoggerFactory.getLogger(EuropaDssHelper.class);

	/**
	 * Supplies certificate verifiers, DSS document conversion, detached contents and the mapping
	 * from DSS reports to responses.
	 */
	@Autowired
	private EuropaDssHelperUtils europaDssHelperUtils;

	/*
	 * Declare a private SService util object to deal with stuff related to european
	 * DSS library
	 */
	@Autowired
	private SServiceUtil sServiceUtil;

	/**
	 * sign document with the specific signature token connection
	 *
	 * @param signatureTokenConnection
	 * @param signatureGenerationRequest
	 * @return
	 */
	public Document signDocument(SignatureTokenConnection signatureTokenConnection,
			SignatureGenerationRequest signatureGenerationRequest) {
		try {
			LOGGER.debug("call sign document ");
			// certificate verifier
			CertificateVerifier certificateVerifier = europaDssHelperUtils
					.getCertificateVerifier(signatureGenerationRequest);

			// document to sign
			DSSDocument documentToSign = europaDssHelperUtils.getDssDocument(signatureGenerationRequest.getDocumentToSign(), signatureGenerationRequest.getDocumentType());

			// Chooses the DSS service from the request's signature type and throws
			// UnknownSignatureTypeException for types without a case.
			DSSDocument dssDocumentSigned = callDocumentSignatureService(signatureGenerationRequest,
					certificateVerifier, signatureTokenConnection, documentToSign);

			// The result is named after the input with a "signed-" prefix; for example,
			// contract.pdf becomes signed-contract.pdf.
			return europaDssHelperUtils.getDocument(dssDocumentSigned, "signed-" + documentToSign.getName());

		} catch (DSSException e) {
			LOGGER.error("error when sign document ",e);
			// DSS failures are logged and then reach callers as a SignatureException, with the
			// original exception as cause.
			throw new SignatureException(e);
		}
	}

	/**
	 * Signs like signDocument, but with a verifier built here that logs revocation problems
	 * instead of failing; SServiceUtil is then asked to sign without checking certificate status.
	 */
	public Document signDocumentWithoutCertificateVerification(SignatureTokenConnection signatureTokenConnection,
														SignatureGenerationRequest signatureGenerationRequest) {
		try {
			LOGGER.debug("call sign document ");
			// certificate verifier
			CertificateVerifier certificateVerifier = new CommonCertificateVerifier();

			// LogOnStatusAlert logs the status instead of throwing, so missing revocation data or
			// a revoked signer certificate does not stop signing.
			certificateVerifier.setAlertOnMissingRevocationData(new LogOnStatusAlert());
			certificateVerifier.setAlertOnRevokedCertificate(new LogOnStatusAlert());

			// Whether signatures are asserted valid follows the request's checkSignatureValidation
			// flag; the utils method applies that flag to this verifier.
			europaDssHelperUtils.setAssertSignaturesValid(certificateVerifier, signatureGenerationRequest.isCheckSignatureValidation());
			// An invalid timestamp is downgraded to a log entry only when the request does not ask
			// to fail on it; otherwise the verifier keeps its default alert.
			if(!signatureGenerationRequest.isFailOnInvalidTimestamp()) {
				certificateVerifier.setAlertOnInvalidTimestamp(new LogOnStatusAlert());
			}

			// document to sign
			DSSDocument documentToSign = europaDssHelperUtils.getDssDocument(signatureGenerationRequest.getDocumentToSign(), signatureGenerationRequest.getDocumentType());

			// Same dispatch as callDocumentSignatureService, but it uses SServiceUtil's
			// no-status-check signing method.
			DSSDocument dssDocumentSigned = callDocumentSignatureServiceWithoutCertificateVerification(signatureGenerationRequest,
					certificateVerifier, signatureTokenConnection, documentToSign);

			return europaDssHelperUtils.getDocument(dssDocumentSigned, "signed-" + documentToSign.getName());

		} catch (DSSException e) {
			LOGGER.error("error when sign document ",e);
			throw new SignatureException(e);
		}
	}

	/**
	 * Get pades toBesigned data
	 *
	 * @param signatureGenerationRequest
	 * @param signerCertificate
	 * @return
	 */
	public ToBeSigned getDataToBeSigned(SignatureGenerationRequest signatureGenerationRequest,
			X509Certificate signerCertificate) {
		try {
			LOGGER.debug("call get data to be signed ");

			// certificate verifier
			CertificateVerifier certificateVerifier = europaDssHelperUtils
					.getCertificateVerifier(signatureGenerationRequest);

			// document to sign
			DSSDocument documentToSign = new InMemoryDocument(
					signatureGenerationRequest.getDocumentToSign().getContent(),
					signatureGenerationRequest.getDocumentToSign().getName());

			// Always uses PAdES, whatever signature type the request names.
			DocumentSignatureService<PAdESSignatureParameters, PAdESTimestampParameters> padesService = new PAdESService(
					certificateVerifier);

			// Returns the data the token must sign for signerCertificate; pass it to
			// signOperation, then pass the resulting value to getSignedDocument.
			return sServiceUtil.getDataToSign(padesService, signatureGenerationRequest, documentToSign,
					signerCertificate);
		} catch (DSSException e) {
			LOGGER.error("error with get data to be signed  ",e);
			throw new SignatureException(e);
		}

	}

	/**
	 * get Signed Document
	 * @param signatureValue
	 * @param signatureGenerationRequest
	 * @param signerCertificate
	 * @return
	 */
	public Document getSignedDocument(SignatureValue signatureValue,
			SignatureGenerationRequest signatureGenerationRequest, X509Certificate signerCertificate) {
		try {
			LOGGER.debug("get signed document");
			// certificate verifier
			CertificateVerifier certificateVerifier = europaDssHelperUtils
					.getCertificateVerifier(signatureGenerationRequest);

			// document to sign
			DSSDocument documentToSign = europaDssHelperUtils.getDssDocument(signatureGenerationRequest.getDocumentToSign(), signatureGenerationRequest.getDocumentType());
			// A new PAdES service and verifier are built on each call; nothing from
			// getDataToBeSigned is kept in this class.
			DocumentSignatureService<PAdESSignatureParameters, PAdESTimestampParameters> padesService = new PAdESService(
					certificateVerifier);
			DSSDocument dssDocumentSigned = sServiceUtil.getSignedDocument(signatureValue, padesService, signatureGenerationRequest,
					documentToSign, signerCertificate);
			return europaDssHelperUtils.getDocument(dssDocumentSigned, "signed-" + documentToSign.getName());
		} catch (DSSException e) {
			LOGGER.error("error with get signed document ",e);
			throw new SignatureException(e);
		}
	}

	/**
	 * Sign Operation
	 *
	 * @param signatureTokenConnection
	 * @param dataToSign
	 * @param digestAlgorithm
	 * @return
	 */
	public SignatureValue signOperation(SignatureTokenConnection signatureTokenConnection, ToBeSigned dataToSign,
			DigestAlgorithm digestAlgorithm) throws SignatureException {
		LOGGER.debug("sign a ToBeSigned data");
		// There is no try/catch here, so a DSSException from SServiceUtil is not wrapped into a
		// SignatureException by this method.
		return this.sServiceUtil.signOperation(signatureTokenConnection, dataToSign, digestAlgorithm);

	}

	/**
	 * Call document sign service according to signature parameters
	 *
	 * @param signatureGenerationRequest
	 * @param certificateVerifier
	 * @param signatureTokenConnection
	 * @param documentToSign
	 * @return
	 */
	private DSSDocument callDocumentSignatureService(SignatureGenerationRequest signatureGenerationRequest,
			CertificateVerifier certificateVerifier, SignatureTokenConnection signatureTokenConnection,
			DSSDocument documentToSign) throws DSSException {

		// A null signature type fails with a NullPointerException at the log call below, before
		// the switch is reached.
		SignatureType signatureType = signatureGenerationRequest.getSignatureType();
		LOGGER.debug("call sign document with signatureType: {}",signatureType.name());
		switch (signatureType) {
		// CADES BES, CADES-T, CADES-LT, CADES-LTA
		case CAdES_BASELINE_B:
		case CAdES_BASELINE_T:
		case CAdES_BASELINE_LT:
		case CAdES_BASELINE_LTA:
			// Each group builds the service for its format over the same verifier and passes an
			// empty parameters object of the matching type to SServiceUtil.signDocument; all four
			// baseline levels of a format share one branch.
			DocumentSignatureService<CAdESSignatureParameters, CAdESTimestampParameters> cadesService = new CAdESService(
					certificateVerifier);
			CAdESSignatureParameters cadesParameters = new CAdESSignatureParameters();
			return sServiceUtil.signDocument(cadesParameters, cadesService, signatureGenerationRequest, documentToSign,
					signatureTokenConnection);

		// XADES BES, XADES-T, XADES-LT, XADES-LTA
		case XAdES_BASELINE_B:
		case XAdES_BASELINE_T:
		case XAdES_BASELINE_LT:
		case XAdES_BASELINE_LTA:
			DocumentSignatureService<XAdESSignatureParameters, XAdESTimestampParameters> xadesService = new XAdESService(
					certificateVerifier);
			XAdESSignatureParameters xadesParameters = new XAdESSignatureParameters();
			return sServiceUtil.signDocument(xadesParameters, xadesService, signatureGenerationRequest, documentToSign,
					signatureTokenConnection);

		// PADES
		case PAdES_BASELINE_B:
		case PAdES_BASELINE_T:
		case PAdES_BASELINE_LT:
		case PAdES_BASELINE_LTA:
			// Here PAdES is chosen by the request, unlike in getDataToBeSigned and
			// getSignedDocument, which use PAdES unconditionally.
			DocumentSignatureService<PAdESSignatureParameters, PAdESTimestampParameters> padesService = new PAdESService(
					certificateVerifier);
			PAdESSignatureParameters padesParameters = new PAdESSignatureParameters();
			return sServiceUtil.signDocument(padesParameters, padesService, signatureGenerationRequest, documentToSign,
					signatureTokenConnection);
		// S_BASELINE
		// E_BASELINE
		case ASiC_S_BASELINE_B:
		case ASiC_S_BASELINE_T:
		case ASiC_S_BASELINE_LT:
		case ASiC_S_BASELINE_LTA:
		case ASiC_E_BASELINE_B:
		case ASiC_E_BASELINE_T:
		case ASiC_E_BASELINE_LT:
		case ASiC_E_BASELINE_LTA:
			// ASiC-S and ASiC-E at every baseline level go through ASiCWithCAdESService, so the
			// signature inside the container is CAdES.
			DocumentSignatureService<ASiCWithCAdESSignatureParameters, ASiCWithCAdESTimestampParameters> asicService = new ASiCWithCAdESService(
					certificateVerifier);
			// ASiC uses CAdES-based parameters but needs its container type set; see
			// asicSignatureParameters.
			ASiCWithCAdESSignatureParameters asicSignatureParameters = asicSignatureParameters(signatureType);
			return sServiceUtil.signDocument(asicSignatureParameters, asicService, signatureGenerationRequest,
					documentToSign, signatureTokenConnection);
		// Reached by any SignatureType constant not listed above.
		default:
			throw new UnknownSignatureTypeException();
		}
	}

	/**
	 * Call document sign service according to signature parameters
	 *
	 * @param signatureGenerationRequest
	 * @param certificateVerifier
	 * @param signatureTokenConnection
	 * @param documentToSign
	 * @return
	 */
	private DSSDocument callDocumentSignatureServiceWithoutCertificateVerification(SignatureGenerationRequest signatureGenerationRequest, CertificateVerifier certificateVerifier, SignatureTokenConnection signatureTokenConnection, DSSDocument documentToSign) throws DSSException {

		// Keep this switch in step with callDocumentSignatureService: a type added to one switch
		// but not the other signs on one path and throws UnknownSignatureTypeException on the
		// other.
		SignatureType signatureType = signatureGenerationRequest.getSignatureType();
		LOGGER.debug("call sign document with signatureType:{} ",signatureType.name());
		switch (signatureType) {
			// CADES BES, CADES-T, CADES-LT, CADES-LTA
			case CAdES_BASELINE_B:
			case CAdES_BASELINE_T:
			case CAdES_BASELINE_LT:
			case CAdES_BASELINE_LTA:
				DocumentSignatureService<CAdESSignatureParameters, CAdESTimestampParameters> cadesService = new CAdESService(
						certificateVerifier);
				CAdESSignatureParameters cadesParameters = new CAdESSignatureParameters();
				return sServiceUtil.signDocumentWithoutCertificateCheckStatus(cadesParameters, cadesService, signatureGenerationRequest, documentToSign,
						signatureTokenConnection);

			// XADES BES, XADES-T, XADES-LT, XADES-LTA
			case XAdES_BASELINE_B:
			case XAdES_BASELINE_T:
			case XAdES_BASELINE_LT:
			case XAdES_BASELINE_LTA:
				DocumentSignatureService<XAdESSignatureParameters, XAdESTimestampParameters> xadesService = new XAdESService(
						certificateVerifier);
				XAdESSignatureParameters xadesParameters = new XAdESSignatureParameters();
				return sServiceUtil.signDocumentWithoutCertificateCheckStatus(xadesParameters, xadesService, signatureGenerationRequest, documentToSign,
						signatureTokenConnection);

			// PADES
			case PAdES_BASELINE_B:
			case PAdES_BASELINE_T:
			case PAdES_BASELINE_LT:
			case PAdES_BASELINE_LTA:
				DocumentSignatureService<PAdESSignatureParameters, PAdESTimestampParameters> padesService = new PAdESService(
						certificateVerifier);
				PAdESSignatureParameters padesParameters = new PAdESSignatureParameters();
				return sServiceUtil.signDocumentWithoutCertificateCheckStatus(padesParameters, padesService, signatureGenerationRequest, documentToSign,
						signatureTokenConnection);
			// S_BASELINE
			// E_BASELINE
			case ASiC_S_BASELINE_B:
			case ASiC_S_BASELINE_T:
			case ASiC_S_BASELINE_LT:
			case ASiC_S_BASELINE_LTA:
			case ASiC_E_BASELINE_B:
			case ASiC_E_BASELINE_T:
			case ASiC_E_BASELINE_LT:
			case ASiC_E_BASELINE_LTA:
				DocumentSignatureService<ASiCWithCAdESSignatureParameters, ASiCWithCAdESTimestampParameters> asicService = new ASiCWithCAdESService(
						certificateVerifier);
				ASiCWithCAdESSignatureParameters asicSignatureParameters = asicSignatureParameters(signatureType);
				return sServiceUtil.signDocumentWithoutCertificateCheckStatus(asicSignatureParameters, asicService, signatureGenerationRequest, documentToSign, signatureTokenConnection);
			default:
				throw new UnknownSignatureTypeException();
		}
	}

	/**
	 * @return ASiC signature parameters with the container that the signature type names: ASiC-S or ASiC-E
	 */
	private static ASiCWithCAdESSignatureParameters asicSignatureParameters(SignatureType signatureType) {
		ASiCWithCAdESSignatureParameters asicSignatureParameters = new ASiCWithCAdESSignatureParameters();
		// The container is decided by the constant's name prefix: ASiC_S_BASELINE_T gives ASiC_S,
		// while ASiC_E_BASELINE_LT and any other name give ASiC_E.
		asicSignatureParameters.aSiC().setContainerType(signatureType.name().startsWith("ASiC_S") ? ASiCContainerType.ASiC_S : ASiCContainerType.ASiC_E);
		return asicSignatureParameters;
	}

	/**
	 * get verification response
	 *
	 * @param signatureVerificationRequest
	 * @return
	 */
	public SignatureVerificationResponse verifyDocument(
			SignatureVerificationRequest signatureVerificationRequest) {
		try {

			// The document to verify is always converted as INLINE, whatever form other requests
			// use.
			DSSDocument document = europaDssHelperUtils.getDssDocument(signatureVerificationRequest.getDocumentToVerify(), DocumentType.INLINE);

			// SignedDocumentValidator.fromDocument picks the validator implementation that matches
			// the document's format.
			SignedDocumentValidator validator = SignedDocumentValidator.fromDocument(document);

			// Detached contents are set only when the request provides them, for signatures that
			// do not embed the signed data.
			if (signatureVerificationRequest.getDetachedContents() != null) {
				validator.setDetachedContents(europaDssHelperUtils
						.createDetachedContents(signatureVerificationRequest.getDetachedContents()));
			}

			// Uses this class's getCertificateVerifier, which may add an online CRL source on top
			// of the utils verifier.
			validator.setCertificateVerifier(getCertificateVerifier(signatureVerificationRequest));

			// A policy file, when given, is served for the single DEFAULT_POLICY_IDENTIFIER key.
			if (signatureVerificationRequest.getPolicyFile() != null) {
				FileDocument policyFile = new FileDocument(signatureVerificationRequest.getPolicyFile());
				validator.setSignaturePolicyProvider(createSignaturePolicyProvider(policyFile));
			}

			Reports reports;

			// A validation policy file replaces the validator's default policy; without one, DSS
			// validates with its default.
			if (signatureVerificationRequest.getValidationPolicyFile() != null) {
				reports = validator.validateDocument(signatureVerificationRequest.getValidationPolicyFile());
			} else {
				reports = validator.validateDocument();
			}

			// The reports are mapped to the response by europaDssHelperUtils; the reports object
			// itself is not returned.
			return europaDssHelperUtils.getSignatureVerificationResponse(reports);

		} catch (DSSException e) {
			// Unlike in the signing methods, the failure is not logged here before being wrapped.
			throw new SignatureException(e);
		}
	}

	private SignaturePolicyProvider createSignaturePolicyProvider(FileDocument policyFile) {
		SignaturePolicyProvider spp = new SignaturePolicyProvider();
		// One map instance backs both lookups, so identifier and URL resolution see the same
		// single entry.
		Map<String, DSSDocument> signaturePoliciesByUrl = new HashMap<>();
		// The map is new, so exactly one policy is registered.
		signaturePoliciesByUrl.put(DEFAULT_POLICY_IDENTIFIER, policyFile);
		spp.setSignaturePoliciesById(signaturePoliciesByUrl);
		spp.setSignaturePoliciesByUrl(signaturePoliciesByUrl);
		return spp;
	}

	/**
	 * Method returned Certificate Verifier for Verification Request
	 *
	 * @param signatureVerificationRequest
	 *            Decomposition of the Verification Request parameters
	 * @return Certificate verifier fully initialized
	 */
	private CertificateVerifier getCertificateVerifier(
			SignatureVerificationRequest signatureVerificationRequest) {

		// Starts from the utils verifier built for this request.
		CertificateVerifier verifier = europaDssHelperUtils.getCertificateVerifier(signatureVerificationRequest);

		// An online CRL source is added only when the request carries no CRLs (null or empty) and
		// asks for PAdES_BASELINE_B or PAdES_BASELINE_T. For example, PAdES_BASELINE_LT with no
		// CRLs, or PAdES_BASELINE_B with one CRL, leaves the utils verifier unchanged.
		if ((signatureVerificationRequest.getX509CRLs() == null || signatureVerificationRequest.getX509CRLs().isEmpty())
				&& (SignatureType.PAdES_BASELINE_B.equals(signatureVerificationRequest.getSignatureType())
						|| SignatureType.PAdES_BASELINE_T.equals(signatureVerificationRequest.getSignatureType()))) {
			// CommonsDataLoader fetches CRLs over the network at validation time.
			CommonsDataLoader commonsDataLoader = new CommonsDataLoader();
			OnlineCRLSource crlSource = new OnlineCRLSource();
			crlSource.setDataLoader(commonsDataLoader);
			// Replaces whatever CRL source the utils verifier already had.
			verifier.setCrlSource(crlSource);
		}
		return verifier;
	}


	/**
	 * sign digest
	 *
	 * @param digest
	 * @param signatureTokenConnection
	 * @return
	 */
	public SignatureValue signDigest(SignatureTokenConnection signatureTokenConnection, Digest digest) {
		LOGGER.debug("sign a digest");
		// Signs an already computed digest on the token; as with signOperation, exceptions pass
		// through unwrapped.
		return sServiceUtil.signDigest(signatureTokenConnection, digest);
	}

}
