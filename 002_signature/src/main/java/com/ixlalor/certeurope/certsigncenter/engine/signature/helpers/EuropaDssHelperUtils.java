/*
 * Bridges the application's request and document types and the DSS library used for signing and
 * validation. It converts application Documents to DSS documents and back, either inline from
 * content or by reference from a digest only. It builds a CertificateVerifier whose CRL source
 * comes from the request's CRLs and whose trusted certificates come from the request's trust store
 * settings. It flattens DSS validation Reports into one SignatureVerificationInfo per signature.
 * It also creates PKCS#11 or PKCS#12 signing tokens.
 */
package com.ixlalor.certeurope.certsigncenter.engine.signature.helpers;

import com.ixlalor.certeurope.certsigncenter.engine.signature.data.enumeration.DocumentType;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.Document;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.SignatureVerificationInfo;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.TrustStoreParameters;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.signer.token.PKCS12TokenParameter;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.request.BaseSignatureRequest;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.request.SignatureGenerationRequest;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.response.SignatureVerificationResponse;
import com.ixlalor.certeurope.certsigncenter.engine.signature.helpers.signature.view.image.SignatureImageHelper;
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

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Component for sign and verify service
 */
@Component
public class EuropaDssHelperUtils {

    @Autowired
    private SignatureImageHelper signatureImageHelper;

    /** Create list detached document */
    public List<DSSDocument> createDetachedContents(List<Document> detachedContents) {
        // Output order follows input order, one InMemoryDocument per entry, each keeping the
        // source document's name.
        List<DSSDocument> docs = new ArrayList<DSSDocument>();
        for (Document doc : detachedContents) {
            docs.add(new InMemoryDocument(doc.getContent(), doc.getName()));
        }
        return docs;
    }

    /** Get dssDocument */
    public DSSDocument getDssDocument(Document document, DocumentType documentType) {
        // A null documentType throws NullPointerException at the switch itself, before the default
        // branch is reached.
        switch (documentType) {
        case INLINE:
            return new InMemoryDocument(document.getContent(), document.getName());
        case REFERENCE:
            // Reference mode carries only the digest and name, so the document content is not
            // needed for this case.
            return new ReferencedDocument(document.getDigestValue(), document.getName());
        default:
            throw new DSSException("unknown document type");
        }
    }

    /** Get document */
    public Document getDocument(DSSDocument dssDocument, String documentName) {
        try {
            // The whole DSS stream is read into memory. The DSS document's own name takes
            // precedence, and documentName is used only when that name is null.
            return Document.newBuilder()//
                    .content(IOUtils.toByteArray(dssDocument.openStream()))//
                    .name((dssDocument.getName() != null) ? dssDocument.getName() : documentName)//
                    .build();
        } catch (IOException e) {
            // Read failures are rethrown unchecked as DSSException, which matches the other
            // failures in this class.
            throw new DSSException(e);
        }
    }

    /** Get signatureVerificationResponse */
    public SignatureVerificationResponse getSignatureVerificationResponse(Reports reports) {
        SignatureVerificationResponse signatureVerificationResponse = new SignatureVerificationResponse();
        signatureVerificationResponse.setSignatureVerificationInfoList(getSignatureVerificationInfoList(reports));
        return signatureVerificationResponse;
    }

    /** Get certificateVerifier (permit to add crl in signature) */
    public CertificateVerifier getCertificateVerifier(SignatureGenerationRequest signatureGenerationRequest) {
        // Every CRL must have a nextUpdate that is still in the future, otherwise the whole
        // request is rejected. For example, a CRL with no nextUpdate, or one whose nextUpdate is
        // an hour ago, fails. An empty CRL list passes, because allMatch is true on an empty
        // stream.
        if(!signatureGenerationRequest.getX509CRLs().stream().allMatch(x509CRL -> x509CRL.getNextUpdate() != null && Instant.now().isBefore(x509CRL.getNextUpdate().toInstant()))) {
            throw new DSSException("One or more CRL is out of date");
        }
        // The CRL source is built only after the freshness check, so it never holds a CRL that was
        // rejected above.
        CRLSource crlSource = new ExtendedListCRLSource(signatureGenerationRequest.getX509CRLs());

        CertificateVerifier certificateVerifier = new CommonCertificateVerifier();
        certificateVerifier.setCrlSource(crlSource);
        // Trust anchors are set after the CRL source. Both are needed for the verifier to build
        // and check the signer's chain.
        setTrustedCertSource(certificateVerifier, signatureGenerationRequest);
        return certificateVerifier;
    }
    
    /**
     * Set trusted certificate to CertificateVerifier.
     */
    public void setTrustedCertSource(CertificateVerifier certificateVerifier, BaseSignatureRequest signatureRequest) {
        TrustStoreParameters trustStoreParameters = signatureRequest.getTrustStoreParameters();
        CommonTrustedCertificateSource commonTrustedCertificateSource = new CommonTrustedCertificateSource();
        // The trust store type decides how anchors are loaded. Any other type leaves the trusted
        // source empty, but that empty source is still set on the verifier below.
        switch (trustStoreParameters.getTrustStoreType()) {
            case JKS_FILE:
                // Every entry of the JKS keystore, opened with the given password, is imported as
                // trusted.
                KeyStoreCertificateSource keyStoreCertificateSource = new KeyStoreCertificateSource(trustStoreParameters.getTrustStore(), trustStoreParameters.getTrustStorePassword());
                commonTrustedCertificateSource.importAsTrusted(keyStoreCertificateSource);
                break;
            case CERTIFICATE_LIST:
                List<X509Certificate> certificateList = trustStoreParameters.getCertificateList();
                for (X509Certificate certificate : certificateList) {
                    // Each listed certificate is added without service info, which is the null
                    // second argument.
                    commonTrustedCertificateSource.addCertificate(new CertificateToken(certificate),null);
                }
                break;
            default:
                break;
        }
        // This replaces whatever trusted source the verifier held before.
        certificateVerifier.setTrustedCertSource(commonTrustedCertificateSource);
    }

    /** Get signatureVerificationInfoList from reports */
    private List<SignatureVerificationInfo> getSignatureVerificationInfoList(Reports reports) {
        List<SignatureVerificationInfo> signatureVerificationInfoList = new ArrayList<SignatureVerificationInfo>();
        // The simple report's signature ids drive the loop, so the response holds one entry per
        // signature, in the report's order.
        List<String> signatureIdList = reports.getSimpleReport().getSignatureIdList();
        for (String signatureId : signatureIdList) {
            signatureVerificationInfoList.add(getSignatureVerificationInfo(reports, signatureId));
        }
        return signatureVerificationInfoList;
    }

    /**
     * Get SignatureVerificationInfo from report
     */
    private SignatureVerificationInfo getSignatureVerificationInfo(Reports reports, String signatureId) {
        SignatureVerificationInfo signatureVerificationInfo = new SignatureVerificationInfo();
        // The signing certificate id is resolved once and reused below for the signer DN, serial
        // number and issuer DN.
        String signerCertificateId = reports.getDiagnosticData().getSigningCertificateId(signatureId);
        signatureVerificationInfo.setSignatureFormat(reports.getSimpleReport().getSignatureFormat(signatureId));
        signatureVerificationInfo.setSignerName(reports.getDiagnosticData().getCertificateDN(signerCertificateId));
        signatureVerificationInfo.setSigningTime(reports.getDiagnosticData().getSignatureDate(signatureId));
        signatureVerificationInfo.setValid(reports.getSimpleReport().isSignatureValid(signatureId));
        // Error details are gathered only for invalid signatures, so the context stays unset for
        // valid ones. For example, errors "A" and "B" give "Error list : \nA\nB\n".
        if (!signatureVerificationInfo.isValid()) {
            StringBuilder sb = new StringBuilder("Error list : \n");
            for (String info : reports.getSimpleReport().getErrors(signatureId)) {
                sb.append(info).append("\n");
            }
            signatureVerificationInfo.setContext(sb.toString());
        }
        signatureVerificationInfo.setSerialNumber(reports.getDiagnosticData().getCertificateSerialNumber(signerCertificateId));
        signatureVerificationInfo.setIssuerDn(reports.getDiagnosticData().getCertificateIssuerDN(signerCertificateId));
        // The full detailed report, covering every signature, is attached to each entry, encoded
        // with the platform default charset.
        signatureVerificationInfo.setReport(reports.getXmlDetailedReport().getBytes());
        return signatureVerificationInfo;
    }

    /** Get PKCS11 signatureToken */
    public AbstractSignatureTokenConnection getPkcs11SignatureToken(PKCS11ProviderObject pkcs11ProviderObject, String keyAlias) {
        return new IAIKPKCS11SignatureToken(pkcs11ProviderObject,keyAlias);
    }

    /** Get PKCS12 signatureToken */
    public AbstractSignatureTokenConnection getPkcs12SignatureToken(PKCS12TokenParameter parameter) {
        // The key store content bytes are wrapped in a stream and opened with the parameter's
        // password.
        return new Pkcs12SignatureToken(parameter.getKeyStorePassword(), new ByteArrayInputStream(parameter.getKeyStoreContent()));
    }
}
