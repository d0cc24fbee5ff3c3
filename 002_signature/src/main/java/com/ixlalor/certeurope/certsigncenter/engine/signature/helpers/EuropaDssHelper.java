/*
 * Signs and validates documents with the DSS library, wrapping each DSSException in the unchecked
 * SignatureException. Signing gets a certificate verifier and a DSS document from the request
 * through EuropaDssHelperUtils. It then picks the DSS service and parameter class for the
 * signature family and passes both to SServiceUtil with the caller's token connection.
 * Verification builds a validator from the document, adds detached contents and a policy file when
 * given, and turns the DSS reports into a response. Both public methods use the two injected
 * collaborators, so an instance created outside the Spring context fails with
 * NullPointerException.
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
import eu.europa.esig.dss.asic.ASiCSignatureParameters;
import eu.europa.esig.dss.asic.signature.ASiCService;
import eu.europa.esig.dss.cades.CAdESSignatureParameters;
import eu.europa.esig.dss.cades.signature.CAdESService;
import eu.europa.esig.dss.pades.PAdESSignatureParameters;
import eu.europa.esig.dss.pades.signature.PAdESService;
import eu.europa.esig.dss.signature.DocumentSignatureService;
import eu.europa.esig.dss.token.SignatureTokenConnection;
import eu.europa.esig.dss.validation.CertificateVerifier;
import eu.europa.esig.dss.validation.CommonCertificateVerifier;
import eu.europa.esig.dss.validation.SignedDocumentValidator;
import eu.europa.esig.dss.validation.reports.Reports;
import eu.europa.esig.dss.xades.XAdESSignatureParameters;
import eu.europa.esig.dss.xades.signature.XAdESService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Generate and verify signature using EuropaDssHelperUtils service.
 */
@Component
public class EuropaDssHelper {

    private Logger LOGGER = LoggerFactory.getLogger(EuropaDssHelper.class);

    @Autowired
    private EuropaDssHelperUtils europaDssHelperUtils;

    @Autowired
    private SServiceUtil sServiceUtil;

    /**
     * Sign a document
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public Document signDocument(SignatureTokenConnection signatureTokenConnection, SignatureGenerationRequest signatureGenerationRequest) {
        try {
            LOGGER.debug("call sign document ");
            // create certificateVerifier (permit to add crl in signature)
            CertificateVerifier certificateVerifier = europaDssHelperUtils.getCertificateVerifier(signatureGenerationRequest);
            // get dssDocument from input document
            DSSDocument documentToSign = europaDssHelperUtils.getDssDocument(signatureGenerationRequest.getDocumentToSign(),
                    signatureGenerationRequest.getDocumentType());
            // The same certificateVerifier is used to build the family's DSS service and is also
            // passed to SServiceUtil.
            DSSDocument dssDocumentSigned = callDocumentSignatureService(signatureGenerationRequest, certificateVerifier, signatureTokenConnection,
                    documentToSign);
            // The output name is the input name prefixed with "signed-", e.g. "contract.pdf"
            // becomes "signed-contract.pdf"; a null name gives "signed-null".
            return europaDssHelperUtils.getDocument(dssDocumentSigned, "signed-" + documentToSign.getName());
        } catch (DSSException e) {
            LOGGER.error("error when sign document ", e);
            throw new SignatureException(e);
        }
    }

    /**
     * Every baseline level (B, T, LT, LTA) of a family gets the same service class and a new,
     * empty parameter object, so the request's settings reach DSS only through SServiceUtil.
     */
    private DSSDocument callDocumentSignatureService(SignatureGenerationRequest signatureGenerationRequest, CertificateVerifier certificateVerifier,
            SignatureTokenConnection signatureTokenConnection, DSSDocument documentToSign) throws DSSException {
        SignatureType signatureType = signatureGenerationRequest.getSignatureType();
        // A null signature type fails here with NullPointerException, before the switch is
        // reached.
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
        // ASiC-S and ASiC-E levels share one ASiCService and one parameter class, so nothing in
        // this switch tells the two container forms apart.
        case ASiC_E_BASELINE_B:
        case ASiC_E_BASELINE_T:
        case ASiC_E_BASELINE_LT:
        case ASiC_E_BASELINE_LTA:
            DocumentSignatureService<ASiCSignatureParameters> asicService = new ASiCService(certificateVerifier);
            ASiCSignatureParameters asicSignatureParameters = new ASiCSignatureParameters();
            return sServiceUtil.signDocument(asicSignatureParameters, asicService, signatureGenerationRequest, certificateVerifier, documentToSign, signatureTokenConnection);
        // Any signature type not matched above ends here; this exception is not a DSSException, so
        // signDocument does not wrap it.
        default:
            throw new UnknownSignatureTypeException();
        }
    }

    /**
     * Verify document
     */
    public SignatureVerificationResponse verifyDocument(SignatureVerificationRequest signatureVerificationRequest) {
        try {
            // The document to verify is always read as INLINE, whatever document type was used
            // when it was signed.
            DSSDocument document = europaDssHelperUtils.getDssDocument(signatureVerificationRequest.getDocumentToVerify(), DocumentType.INLINE);
            // fromDocument chooses the validator implementation that matches the document's
            // signature format.
            SignedDocumentValidator validator = SignedDocumentValidator.fromDocument(document);
            // Detached contents are needed when the signature does not embed the signed data;
            // without them such a signature cannot be checked against its content.
            if (signatureVerificationRequest.getDetachedContents() != null) {
                validator.setDetachedContents(europaDssHelperUtils.createDetachedContents(signatureVerificationRequest.getDetachedContents()));
            }
            // A new verifier is created on each call, so trust sources set for one verification do
            // not carry over to the next.
            CertificateVerifier verifier = new CommonCertificateVerifier();
            europaDssHelperUtils.setTrustedCertSource(verifier, signatureVerificationRequest);
            validator.setCertificateVerifier(verifier);
            // Without a policy file, the validator applies its default validation policy.
            if (signatureVerificationRequest.getPolicyFile() != null) {
                validator.setPolicyFile(signatureVerificationRequest.getPolicyFile());
            }
            Reports reports = validator.validateDocument();
            return europaDssHelperUtils.getSignatureVerificationResponse(reports);
        } catch (DSSException e) {
            throw new SignatureException(e);
        }
    }
}
