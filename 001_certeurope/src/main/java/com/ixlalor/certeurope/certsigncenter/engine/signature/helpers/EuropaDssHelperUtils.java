package com.ixlalor.certeurope.certsigncenter.engine.signature.helpers;

import com.ixlalor.certeurope.certsigncenter.engine.signature.data.enumeration.DocumentType;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.Document;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.SignatureVerificationInfo;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.TrustStoreParameters;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.signer.token.PKCS12TokenParameter;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.request.BaseSignatureRequest;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.response.SignatureVerificationResponse;
import com.ixlalor.certeurope.certsigncenter.engine.signature.helpers.token.IAIKPKCS11SignatureToken;
import com.ixlalor.certeurope.certsigncenter.engine.signature.helpers.token.PKCS11ProviderObject;

import eu.europa.esig.dss.alert.ExceptionOnStatusAlert;
import eu.europa.esig.dss.alert.LogOnStatusAlert;
import eu.europa.esig.dss.alert.StatusAlert;
import eu.europa.esig.dss.diagnostic.CertificateRevocationWrapper;
import eu.europa.esig.dss.diagnostic.CertificateWrapper;
import eu.europa.esig.dss.diagnostic.DiagnosticData;
import eu.europa.esig.dss.diagnostic.RelatedRevocationWrapper;
import eu.europa.esig.dss.diagnostic.RevocationWrapper;
import eu.europa.esig.dss.diagnostic.SignatureWrapper;
import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.enumerations.RevocationOrigin;
import eu.europa.esig.dss.enumerations.RevocationType;
import eu.europa.esig.dss.jaxb.object.Message;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.DSSException;
import eu.europa.esig.dss.model.DigestDocument;
import eu.europa.esig.dss.model.InMemoryDocument;
import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.service.http.commons.OCSPDataLoader;
import eu.europa.esig.dss.service.ocsp.OnlineOCSPSource;
import eu.europa.esig.dss.simplereport.SimpleReport;
import eu.europa.esig.dss.spi.x509.CommonTrustedCertificateSource;
import eu.europa.esig.dss.spi.x509.KeyStoreCertificateSource;
import eu.europa.esig.dss.spi.x509.revocation.crl.ExternalResourcesCRLSource;
import eu.europa.esig.dss.token.AbstractSignatureTokenConnection;
import eu.europa.esig.dss.token.Pkcs12SignatureToken;
import eu.europa.esig.dss.validation.CertificateVerifier;
import eu.europa.esig.dss.validation.CommonCertificateVerifier;
import eu.europa.esig.dss.validation.reports.Reports;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class EuropaDssHelperUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(EuropaDssHelperUtils.class);

    /**
     * Separator between the 64-character Base64 lines of a PEM CRL body.
     */
    private static final byte[] CRLF = new byte[]{13, 10};

    private static final String BEGIN_CRL = "-----BEGIN X509 CRL-----";

    private static final String END_CRL = "-----END X509 CRL-----";

    private static final String TRUSTSTORE_TYPE = "JKS";

    /**
     * Generate list of detached contents (used for signing detached signature)
     *
     * @param detachedContents the detached documents
     * @return a list of converted documents
     */
    public List<DSSDocument> createDetachedContents(final List<Document> detachedContents) {
        // Keeps input order; an empty list gives an empty list.
        List<DSSDocument> docs = new ArrayList<>();
        for (Document doc : detachedContents) {
            docs.add(new InMemoryDocument(doc.getContent(), doc.getName()));
        }

        return docs;
    }

    /**
     * Generate DSSDocument from an Eu-Signature-File Document
     *
     * @param document     the source document
     * @param documentType the type of source document (INLINE, DIGEST or REFERENCE)
     * @return a DSSDocument
     */
    public DSSDocument getDssDocument(final Document document, final DocumentType documentType) {
        // A null documentType throws NullPointerException from the switch.
        switch (documentType) {
            case INLINE:
                return new InMemoryDocument(document.getContent(), document.getName());
            case REFERENCE:
                // REFERENCE keeps only the digest bytes and the name; its stream reads an empty
                // temporary file.
                return new ReferencedDocument(document.getDigestValue(), document.getName());
            case DIGEST:
                // DIGEST needs the algorithm name and the raw digest, which DigestDocument takes
                // Base64-encoded.
                return new DigestDocument(DigestAlgorithm.forName(document.getDigestAlgo()),
                        Base64.getEncoder().encodeToString(document.getDigestValue()));
            default:
                throw new DSSException("unknown document type");
        }
    }

    /**
     * generate an eu-signature-file Document from DSSDocument
     *
     * @param dssDocument  the DSSDocument to convert
     * @param documentName name used for a document without name
     * @return a eu-signature-file Document
     * @throws DSSException if its content cannot be read
     */
    public Document getDocument(final DSSDocument dssDocument, final String documentName) {
        // Loads the full content into memory. The stream is closed by try-with-resources even if
        // reading fails.
        try (InputStream content = dssDocument.openStream()) {
            return Document.newBuilder().content(IOUtils.toByteArray(content))
                    .name(dssDocument.getName() != null ? dssDocument.getName() : documentName).build();
        } catch (IOException e) {
            throw new DSSException("Cannot read the signed document", e);
        }
    }

    /**
     * generate a complete SignatureVerificationResponse object
     *
     * @param reports        object that contains several kind of reports (simple, detailed and diagnostic)
     * @return a completed SignatureVerificationResponse
     */
    public SignatureVerificationResponse getSignatureVerificationResponse(final Reports reports) {
        SignatureVerificationResponse signatureVerificationResponse = new SignatureVerificationResponse();
        // The info list is built from the same reports that are attached to the response.
        signatureVerificationResponse.setSignatureVerificationInfoList(this.getSignatureVerificationInfoList(reports));
        signatureVerificationResponse.setReports(reports);

        return signatureVerificationResponse;
    }

    /**
     * creates and configure all necessaries objects used by CertificateVerifier
     *
     * @param signatureRequest The request of signing
     * @return a CertificateVerifier already initiated
     */
    public CertificateVerifier getCertificateVerifier(final BaseSignatureRequest signatureRequest) {
        // Both checks run before any verifier is built. A null request or a missing or empty CRL
        // set fails fast with a DSSException.
        if(Objects.isNull(signatureRequest)) {
            throw new DSSException("Signature Request is null.");
        }
        if(CollectionUtils.isEmpty(signatureRequest.getX509CRLs())) {
            throw new DSSException("CRL list is empty.");
        }

        CertificateVerifier certificateVerifier = new CommonCertificateVerifier();

        // if TimestampFailOnInvalid is false, log on every invalid timestamp, otherwise keep the default behaviour
        if (!signatureRequest.isFailOnInvalidTimestamp()) {
            certificateVerifier
                    .setAlertOnInvalidTimestamp(new LogOnStatusAlert());
        }

        // set if EU-DSS should also do signature validation.
        this.setAssertSignaturesValid(certificateVerifier, signatureRequest.isCheckSignatureValidation());

        // Any failure converting or loading the CRLs is logged and rethrown as a DSSException, so
        // no verifier is returned without its CRL source.
        try {
            certificateVerifier.setCrlSource(new ExternalResourcesCRLSource(this.convertToByteArrays(signatureRequest.getX509CRLs())));
        } catch (Exception e) {
            LOGGER.error("Could not set CRL source: " + e.getMessage(), e);
            throw new DSSException("Could not set CRL source", e);
        }

        // Besides the supplied CRLs, revocation status can also be fetched online over OCSP.
        OnlineOCSPSource onlineOCSPSource = new OnlineOCSPSource();
        onlineOCSPSource.setDataLoader(new OCSPDataLoader());
        certificateVerifier.setOcspSource(onlineOCSPSource);

        // Trust anchors are set last. The verifier is returned only if no step above threw.
        this.setTrustedCertSource(certificateVerifier, signatureRequest);

        return certificateVerifier;
    }

    /**
     * Sets whether EU-DSS shall fail (or only log) when the signatures it extends are not valid: expired signature,
     * no revocation data after the best signature time, uncovered proof of existence.
     *
     * @param certificateVerifier the CertificateVerifier object to configure
     * @param assertSignaturesValid true to fail
     */
    public void setAssertSignaturesValid(final CertificateVerifier certificateVerifier, final boolean assertSignaturesValid) {
        // One alert instance serves all three checks, so they always fail together or log
        // together.
        final StatusAlert alert = assertSignaturesValid ? new ExceptionOnStatusAlert() : new LogOnStatusAlert();
        certificateVerifier.setAlertOnExpiredSignature(alert);
        certificateVerifier.setAlertOnNoRevocationAfterBestSignatureTime(alert);
        certificateVerifier.setAlertOnUncoveredPOE(alert);
    }

    /**
     * converts an array of X509CRLs in InputStream[]
     *
     * @param x509CRLs list of X509CRL
     * @return InputStream[]
     * @throws Exception
     */
    public InputStream[] convertToByteArrays(final Set<X509CRL> x509CRLs) throws Exception {
        // One PEM stream per CRL, in the set's iteration order.
        List<InputStream> array = new ArrayList<>();
        for (X509CRL x509crl : x509CRLs) {
            array.add(this.convertToByteArray(x509crl));
        }
        return array.toArray(new InputStream[array.size()]);
    }

    /**
     * Wraps the DER bytes of one CRL as PEM text: header, Base64 body in 64-character lines split
     * by CRLF, footer. For example, a 100-byte CRL gives 136 Base64 characters, laid out as lines
     * of 64, 64 and 8.
     */
    private InputStream convertToByteArray(final X509CRL x509crl) throws Exception {
        StringBuilder sb = new StringBuilder();
        sb.append(BEGIN_CRL).append("\n");
        sb.append(Base64.getMimeEncoder(64, CRLF).encodeToString(x509crl.getEncoded())).append("\n");
        sb.append(END_CRL);
        // Every character written is ASCII, so the default-charset bytes are the same in any
        // ASCII-compatible charset.
        return new ByteArrayInputStream(sb.toString().getBytes());
    }

    /**
     * Sets the truststore parameters in DSS truststore object
     *
     * @param certificateVerifier the CertificateVerifier object to configure
     * @param signatureRequest the signature request
     */
    public void setTrustedCertSource(final CertificateVerifier certificateVerifier,
                                      final BaseSignatureRequest signatureRequest) {
        TrustStoreParameters trustStoreParameters = signatureRequest.getTrustStoreParameters();

        CommonTrustedCertificateSource commonTrustedCertificateSource = new CommonTrustedCertificateSource();
        KeyStoreCertificateSource trustStore = null;

        // trustStoreParameters and its type must be non-null, because switching on a null enum
        // throws NullPointerException. Any type other than the two handled leaves the trusted
        // source empty, though it is still set on the verifier.
        switch (trustStoreParameters.getTrustStoreType()) {
            case JKS_FILE:
                // Null when the keystore file cannot be read or parsed; that error is only logged.
                trustStore = this.createTruststoreSource(trustStoreParameters);
                commonTrustedCertificateSource.importAsTrusted(trustStore);
                break;
            case CERTIFICATE_LIST:
                List<X509Certificate> certificateList = trustStoreParameters.getCertificateList();

                for(X509Certificate certificate : certificateList){
                    commonTrustedCertificateSource.addCertificate(new CertificateToken(certificate));
                }
                break;

            default:
                break;
        }

        certificateVerifier.setTrustedCertSources(commonTrustedCertificateSource);
    }

    /**
     * creates a KeyStoreCertificateSource object (uses the jks parameters when using JKS trusted list)
     *
     * @param trustStoreParameters
     * @return a KeyStoreCertificateSource object
     */
    private KeyStoreCertificateSource createTruststoreSource(final TrustStoreParameters trustStoreParameters) {
        // Reads the whole file into memory and opens it as a JKS store with the given password.
        // Every failure is logged and yields null instead of an exception.
        KeyStoreCertificateSource ks = null;
        try {
            ks = new KeyStoreCertificateSource(new ByteArrayInputStream(FileUtils.readFileToByteArray(trustStoreParameters.getTrustStore())),
                    TRUSTSTORE_TYPE, trustStoreParameters.getTrustStorePassword());
        } catch (Exception e) {
            LOGGER.error("Could not load truststore : " + e.getMessage(), e);
        }

        return ks;
    }

    /**
     * generates a list of SignatureVerificationInfo after a signature verification
     *
     * @param reports        object that contains several kind of reports (simple, detailed and diagnostic)
     * @return a list of SignatureVerificationInfo objects
     */
    private List<SignatureVerificationInfo> getSignatureVerificationInfoList(final Reports reports) {
        List<SignatureVerificationInfo> signatureVerificationInfoList = new ArrayList<>();
        // One entry per signature id, in the simple report's order.
        List<String> signatureIdList = reports.getSimpleReport().getSignatureIdList();

        for (String signatureId : signatureIdList) {
            signatureVerificationInfoList.add(getSignatureVerificationInfo(reports, signatureId));
        }

        return signatureVerificationInfoList;
    }

    /**
     * generates a SignatureVerificationInfo after a signature verification
     *
     * @param reports        object that contains several kind of reports (simple, detailed and diagnostic)
     * @param signatureId    the signature identifier
     * @return a filled SignatureVerificationInfo
     */
    private SignatureVerificationInfo getSignatureVerificationInfo(final Reports reports,
            final String signatureId) {
        SignatureVerificationInfo signatureVerificationInfo = new SignatureVerificationInfo();
        // This signer certificate id drives the DN, serial number and issuer lookups below.
        final String signerCertificateId = reports.getDiagnosticData().getSigningCertificateId(signatureId);

        signatureVerificationInfo.setSignatureFormat(reports.getSimpleReport().getSignatureFormat(signatureId));
        signatureVerificationInfo.setSignerName(reports.getDiagnosticData().getCertificateDN(signerCertificateId));
        signatureVerificationInfo.setSigningTime(reports.getDiagnosticData().getSignatureDate(signatureId));

        signatureVerificationInfo.setValid(reports.getSimpleReport().isValid(signatureId));
        signatureVerificationInfo.setIndication(reports.getSimpleReport().getIndication(signatureId));
        // Wrapped in an Optional because the sub-indication may be null.
        signatureVerificationInfo.setSubIndication(Optional.ofNullable(reports.getSimpleReport().getSubIndication(signatureId)));

        // The error context is built only for invalid signatures; valid ones leave it unset.
        if(!signatureVerificationInfo.isValid()) {
            signatureVerificationInfo.setContext(getReportErrorsAsString(reports.getSimpleReport(), signatureId));
        }

        signatureVerificationInfo.setSerialNumber(reports.getDiagnosticData().getCertificateSerialNumber(signerCertificateId));
        signatureVerificationInfo.setIssuerDn(reports.getDiagnosticData().getCertificateIssuerDN(signerCertificateId));

        // Null when any link from signature to signer certificate to revocation is missing. The
        // type and origin lookups below then fall back to the diagnostic data.
        RevocationWrapper signingCertificateRevocation = getSigningCertificateRevocationData(reports.getDiagnosticData(), signatureId);
        // Get the revocation type of the signing certificate revocation data
        Optional<RevocationType> revocationType = getSigningCertificateRevocationType(
                signingCertificateRevocation, reports.getDiagnosticData(), signatureId);
        // The source stays null when no revocation type is found. Likewise, the origin and
        // internal flag below stay unset when no origin is found.
        signatureVerificationInfo.setCertificateRevocationSource(revocationType.isPresent() ? revocationType.get().toString() : null);

        Optional<RevocationOrigin> revocationOrigin = getSigningCertificateRevocationOrigin(
                signingCertificateRevocation, reports.getDiagnosticData(), signatureId);

        // Get the origin of the revocation data and whether it is internal
        if (revocationOrigin.isPresent()) {
            signatureVerificationInfo.setCertificateRevocationOrigin(revocationOrigin.get().toString());
            signatureVerificationInfo.setInternalRevocationOrigin(revocationOrigin.get().isInternalOrigin());
        }

        return signatureVerificationInfo;
    }

    /**
     * Retrieves the signing certificate revocation status of the signature.
     *
     * @param diagnosticData The diagnostic data of all the signatures.
     * @param dssSignatureId The EU-DSS signature Id.
     * @return The signing certificate revocation data if the signing certificate has one, <tt>null</tt> otherwise.
     */
    private RevocationWrapper getSigningCertificateRevocationData(final DiagnosticData diagnosticData, final String dssSignatureId) {
        // Every missing link is logged at warn level and returns null rather than throwing.
        if (Objects.isNull(diagnosticData)) {
            LOGGER.warn("The 'diagnosticData' argument is null.");
            return null;
        }

        if (StringUtils.isEmpty(dssSignatureId)) {
            LOGGER.warn("The 'signatureId' argument is null or empty: '{}'.", dssSignatureId);
            return null;
        }

        final String dssSigningCertificateId = diagnosticData.getSigningCertificateId(dssSignatureId);
        if (Objects.isNull(dssSigningCertificateId)) {
            LOGGER.warn("Cannot find the signing certificate identifier for the signature '{}'.", dssSignatureId);
            return null;
        }

        final SignatureWrapper signature = diagnosticData.getSignatureById(dssSignatureId);
        if (Objects.isNull(signature)) {
            LOGGER.warn("Cannot find the signature with identifier '{}'.", dssSignatureId);
            return null;
        }

        final CertificateWrapper signerCertificate = diagnosticData.getCertificateById(dssSigningCertificateId);
        if (Objects.isNull(signerCertificate)) {
            LOGGER.warn("Cannot find the signer certificate with identifier '{}'.", dssSigningCertificateId);
            return null;
        }

        // Get all related revocation data from the signature. Used to access the certificate revocation data of the
        // signature.
        final List<RelatedRevocationWrapper> signatureRelatedRevocations = signature.foundRevocations().getRelatedRevocationData();
        // Picks the first revocation found in the signature that is also attached to the signer
        // certificate, matched by id. The full wrapper is then read back from the diagnostic data
        // by that id.
        Optional<RelatedRevocationWrapper> relatedRevocation = signatureRelatedRevocations.stream()
                .filter(revocation -> signerCertificate.getRevocationDataById(revocation.getId()) != null)
                .findFirst();

        return relatedRevocation.isPresent() ? diagnosticData.getRevocationById(relatedRevocation.get().getId()) : null;
    }

    /**
     * Retrieves the type of used data, used to check the certificate validity from the signing certificate revocation
     * wrapper.
     *
     * @param signingCertificateRevocation The signing certificate revocation data.
     * @param diagnosticData               The diagnostic data of all the signatures.
     * @param dssSignatureId               The EU-DSS signature Id.
     * @return The type of used data, used to check the certificate validity from the signing certificate revocation
     * wrapper.
     */
    private Optional<RevocationType> getSigningCertificateRevocationType(final RevocationWrapper signingCertificateRevocation,
            final DiagnosticData diagnosticData, final String dssSignatureId) {

        // Revocation data found on the signature wins; otherwise the signer certificate's
        // revocation source from the diagnostic data is used.
        if (Objects.nonNull(signingCertificateRevocation)) {
            return Optional.ofNullable(signingCertificateRevocation.getRevocationType());
        }

        if (Objects.isNull(diagnosticData)) {
            LOGGER.warn("The 'diagnosticData' argument is null.");
            return Optional.empty();
        }

        if (StringUtils.isEmpty(dssSignatureId)) {
            LOGGER.warn("The 'dssSignatureId' argument is null or empty: '{}'.", dssSignatureId);
            return Optional.empty();
        }

        final String dssSigningCertificateId = diagnosticData.getSigningCertificateId(dssSignatureId);
        if (Objects.isNull(dssSigningCertificateId)) {
            LOGGER.warn("Cannot find the signing certificate identifier for the signature '{}'.", dssSignatureId);
            return Optional.empty();
        }

        return Optional.ofNullable(diagnosticData.getCertificateRevocationSource(dssSigningCertificateId));
    }

    /**
     * Retrieves the origin of the signing certificate revocation data.
     *
     * @param signingCertificateRevocation The signing certificate revocation data.
     * @param diagnosticData               The diagnostic data of all the signatures.
     * @param dssSignatureId               The EU-DSS signature Id.
     * @return The origin of the signing certificate revocation data.
     */
    private Optional<RevocationOrigin> getSigningCertificateRevocationOrigin(final RevocationWrapper signingCertificateRevocation,
            final DiagnosticData diagnosticData, final String dssSignatureId) {

        // Revocation data found on the signature wins; otherwise the origin of the signer
        // certificate's latest revocation data is used.
        if (Objects.nonNull(signingCertificateRevocation)) {
            return Optional.ofNullable(signingCertificateRevocation.getOrigin());
        }

        if (Objects.isNull(diagnosticData)) {
            LOGGER.warn("The 'diagnosticData' argument is null.");
            return Optional.empty();
        }

        if (StringUtils.isEmpty(dssSignatureId)) {
            LOGGER.warn("The 'signatureId' argument is null or empty: '{}'.", dssSignatureId);
            return Optional.empty();
        }

        final String dssSigningCertificateId = diagnosticData.getSigningCertificateId(dssSignatureId);
        if (Objects.isNull(dssSigningCertificateId)) {
            LOGGER.warn("Cannot find the signing certificate identifier for the signature '{}'.", dssSignatureId);
            return Optional.empty();
        }

        return getFreshestCertificateRevocationOriginForCertificate(diagnosticData, dssSigningCertificateId);
    }

    /**
     * Get the latest revocation data origin for the given certificate if certificate has revocation data.
     *
     * @param diagnosticData   The diagnostic data of all the signatures.
     * @param dssCertificateId The certificate EU-DSS ID.
     * @return The latest revocation data origin for the given certificate if certificate has revocation data.
     */
    private Optional<RevocationOrigin> getFreshestCertificateRevocationOriginForCertificate(final DiagnosticData diagnosticData,
            final String dssCertificateId) {
        if (Objects.isNull(diagnosticData)) {
            LOGGER.warn("The 'diagnosticData' argument is null.");
            return Optional.empty();
        }

        if (StringUtils.isEmpty(dssCertificateId)) {
            LOGGER.warn("The 'dssCertificateId' argument is null or empty: '{}'.", dssCertificateId);
            return Optional.empty();
        }

        final CertificateWrapper certificate = diagnosticData.getUsedCertificateByIdNullSafe(dssCertificateId);

        // The latest revocation is looked up only when the certificate reports revocation data as
        // available.
        if (certificate.isRevocationDataAvailable()) {
            final CertificateRevocationWrapper revocation = diagnosticData.getLatestRevocationDataForCertificate(certificate);

            if (Objects.nonNull(revocation)) {
                return Optional.ofNullable(revocation.getOrigin());
            }
        }

        return Optional.empty();
    }

    /**
     * get all errors (AdES and Qualification errors) as string
     *
     * @param report     the report to get errors
     * @param signatureId the signature identifier
     * @return a string that lists all errors found
     */
    private String getReportErrorsAsString(final SimpleReport report, final String signatureId) {
        // Returns null, not an empty string, when the report or the id is missing.
        if (Objects.isNull(report)) {
            LOGGER.warn("The 'report' argument is null.");
            return null;
        }

        if (StringUtils.isEmpty(signatureId)) {
            LOGGER.warn("The 'signatureId' argument is null or empty: '{}'.", signatureId);
            return null;
        }

        List<Message> adESValidationErrors = report.getAdESValidationErrors(signatureId);
        List<Message> qualificationErrors = report.getQualificationErrors(signatureId);

        // Output always starts with the "Error list" header. A section title is added only for a
        // non-empty list, and each message goes on its own line as "key: K, value: V". With no
        // errors at all, only the header is returned.
        StringBuilder errorMessages = new StringBuilder("Error list: \n");
        Consumer<Message> consumerFunction = msg -> {
                errorMessages.append("key: ").append(msg.getKey())
                        .append(", value: ").append(msg.getValue()).append("\n");
        };

        if (!adESValidationErrors.isEmpty()) {
            errorMessages.append("\t AdES Validation Errors: \n");
        }
        adESValidationErrors.forEach(consumerFunction);

        if (!qualificationErrors.isEmpty()) {
            errorMessages.append("\t Qualification Errors: \n");
        }
        qualificationErrors.forEach(consumerFunction);

        return errorMessages.toString();
    }

    /**
     * create a pkcs11 signature token
     *
     * @param pkcs11ProviderObject        the pkcs11 provider
     * @param keyAlias     the key alias
     * @return a SignatureTokenConnection
     */
    public AbstractSignatureTokenConnection getPkcs11SignatureToken(PKCS11ProviderObject pkcs11ProviderObject, String keyAlias) {

        return new IAIKPKCS11SignatureToken(
                pkcs11ProviderObject, keyAlias);
    }

    /**
     * create a pkcs12 signature token
     *
     * @param parameter the parameter objects which contains all necessary information
     * @return a SignatureTokenConnection
     */
    public AbstractSignatureTokenConnection getPkcs12SignatureToken(PKCS12TokenParameter parameter) {
        // A null keystore password is passed on as a null char array rather than rejected.
        final char[] password = parameter.getKeyStorePassword() == null ? null : parameter.getKeyStorePassword().toCharArray();
        KeyStore.PasswordProtection passwordProtection = new KeyStore.PasswordProtection(password);
        // The keystore is read from the in-memory content bytes, not from a file.
        return new Pkcs12SignatureToken(new ByteArrayInputStream(parameter.getKeyStoreContent()), passwordProtection);
    }
}
