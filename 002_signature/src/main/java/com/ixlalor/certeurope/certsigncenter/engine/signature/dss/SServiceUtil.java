/*
 * Signs one document through a DSS DocumentSignatureService in a fixed order: it optionally
 * attaches an online timestamp source, fills the signature parameters from the request and the
 * token's first key, checks the signer certificate's validity and revocation against the request's
 * CRLs, then computes the signature value and has the service produce the signed document. The
 * signature value is computed either over data the service derives from the full document (inline)
 * or over a DER DigestInfo built from a digest supplied in advance (reference). For PAdES
 * parameters it also builds PDFBox visible-signature options from the request's visualisation
 * parameters. Injected timeouts and the image helper are the only state shared across calls.
 */
package com.ixlalor.certeurope.certsigncenter.engine.signature.dss;

import com.google.common.collect.Lists;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.enumeration.SignaturePackagingType;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.enumeration.SignatureType;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.PDFSignatureVisualisationParameters;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.request.SignatureGenerationRequest;
import com.ixlalor.certeurope.certsigncenter.engine.signature.exceptions.SignatureVisualisationException;
import com.ixlalor.certeurope.certsigncenter.engine.signature.helpers.ReferencedDocument;
import com.ixlalor.certeurope.certsigncenter.engine.signature.helpers.signature.view.image.SignatureImageHelper;

import eu.europa.esig.dss.AbstractSignatureParameters;
import eu.europa.esig.dss.DSSDocument;
import eu.europa.esig.dss.DSSException;
import eu.europa.esig.dss.DigestAlgorithm;
import eu.europa.esig.dss.SignatureLevel;
import eu.europa.esig.dss.SignaturePackaging;
import eu.europa.esig.dss.SignatureValue;
import eu.europa.esig.dss.ToBeSigned;
import eu.europa.esig.dss.client.http.commons.TimestampDataLoader;
import eu.europa.esig.dss.client.tsp.OnlineTSPSource;
import eu.europa.esig.dss.pades.PAdESSignatureParameters;
import eu.europa.esig.dss.signature.DocumentSignatureService;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.SignatureTokenConnection;
import eu.europa.esig.dss.validation.CertificateVerifier;
import eu.europa.esig.dss.x509.CertificateToken;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CRLReason;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateRevokedException;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.security.auth.x500.X500Principal;

import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.visible.PDVisibleSigProperties;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.visible.PDVisibleSignDesigner;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * service utility class for signature service.
 */
@Service
public class SServiceUtil {

    /**
     * Used only when the visualisation parameters carry signature text, to render that text with
     * the signer certificate into the signature image.
     */
    @Autowired
    private SignatureImageHelper signatureImageHelper;

    /**
     * Written to only when the certificate status check fails, before the failure is rethrown.
     */
    private Logger LOGGER = LoggerFactory.getLogger(SServiceUtil.class);

    /**
     * Read from the ts.service.timeout.connection property and passed to each new
     * TimestampDataLoader as its connection timeout.
     */
    @Value("${ts.service.timeout.connection}")
    private int timeoutConnection;

    /**
     * Read from the ts.service.timeout.socket property and passed to each new TimestampDataLoader
     * as its socket timeout.
     */
    @Value("${ts.service.timeout.socket}")
    private int timeoutSocket;

    /**
     * signs a document using a dSS document signature service.
     * 
     * @param parameters
     *            signature parameters
     * @param service
     *            signature service
     * @param signatureGenerationRequest
     *            signature request
     * @param certificateVerifier
     *            certificate verifier
     * @param documentToSign
     *            document to sign
     * @param signatureTokenConnection
     *            signature token connection
     * @return
     *         signed document
     */
    public DSSDocument signDocument(AbstractSignatureParameters parameters, DocumentSignatureService service,
            SignatureGenerationRequest signatureGenerationRequest, CertificateVerifier certificateVerifier,
            DSSDocument documentToSign, SignatureTokenConnection signatureTokenConnection) {

        // The TSP source is attached before any signing, so the service can use it during
        // signDocument; with no URL, the service keeps whatever source it already had.
        setTSPSource(service, signatureGenerationRequest);

        // Must run before the status check, because the signing certificate checked next is read
        // back from the parameters filled here.
        setSignatureParameters(parameters, signatureGenerationRequest, signatureTokenConnection);

        // Any status problem surfaces as a DSSException here, so the token never signs for an
        // expired, not-yet-valid or revoked certificate.
        checkCertificateStatus(parameters.getSigningCertificate().getCertificate(),
                signatureGenerationRequest.getX509CRLs());

        // Uses the same parameters just filled, so the digest algorithm and signing key match what
        // signDocument will embed.
        SignatureValue signatureValue = getSignatureValue(signatureTokenConnection, signatureGenerationRequest, service,
                documentToSign, parameters);
        // The service combines the original document, the parameters and the externally computed
        // signature value into the signed document.
        return service.signDocument(documentToSign, parameters, signatureValue);
    }

    /**
     * converts the signature packaging type to a dss signature packaging.
     * 
     * @param signaturePackagingType
     */
    private SignaturePackaging getSignaturePackaging(SignaturePackagingType signaturePackagingType) {

        // A missing packaging type leaves the packaging on the parameters as null.
        if (signaturePackagingType == null) {
            return null;
        }
        // Relies on the local enum constant names matching DSS names exactly; a name with no DSS
        // counterpart makes valueOf throw IllegalArgumentException.
        return SignaturePackaging.valueOf(signaturePackagingType.name());
    }

    /**
     * sets document signature service TSP source if the signature request contains a TSA URL.
     * 
     * @param service
     * @param signatureGenerationRequest
     */
    private void setTSPSource(DocumentSignatureService service, SignatureGenerationRequest signatureGenerationRequest) {

        // hasText rejects null, empty and whitespace-only URLs, so only a real URL installs a TSP
        // source.
        if (StringUtils.hasText(signatureGenerationRequest.getTimeStampServerUrlService())) {
            // A new loader is built per request so the configured connection and socket timeouts
            // apply to each timestamp call.
            TimestampDataLoader commonsHttpDataLoader = new TimestampDataLoader();
            commonsHttpDataLoader.setTimeoutConnection(timeoutConnection);
            commonsHttpDataLoader.setTimeoutSocket(timeoutSocket);
            OnlineTSPSource tspSource = new OnlineTSPSource(signatureGenerationRequest.getTimeStampServerUrlService());
            tspSource.setDataLoader(commonsHttpDataLoader);
            // The source stays set on the passed service object after this call returns.
            service.setTspSource(tspSource);
        }

    }

    /**
     * retrieves the signature value from a signature token connection. (with using reference to document if the request
     * status is reference)
     * 
     * @param signatureTokenConnection
     * @param signatureGenerationRequest
     * @param service
     * @param documentToSign
     * @param parameters
     */
    private SignatureValue getSignatureValue(SignatureTokenConnection signatureTokenConnection,
            SignatureGenerationRequest signatureGenerationRequest, DocumentSignatureService service,
            DSSDocument documentToSign, AbstractSignatureParameters parameters) {

        // Switching on a null document type throws NullPointerException before any case is tried.
        switch (signatureGenerationRequest.getDocumentType()) {
        case INLINE:
            return getSignatureValueFromInlineDocument(signatureTokenConnection, service, documentToSign, parameters);
        case REFERENCE:
            // Reference mode is accepted only for the signature types allowed by
            // checkSignatureTypeCompatibility; others fail before the token is used.
            checkSignatureTypeCompatibility(signatureGenerationRequest.getSignatureType());
            return getSignatureValueFromReferenceDocument(signatureTokenConnection, documentToSign, parameters);
        default:
            // Reached for any document type constant other than INLINE and REFERENCE.
            throw new DSSException("unknown document type");
        }
    }

    /**
     * fills in signature parameters with values (signature level, digest algorithm, certificate...).
     * 
     * @param parameters
     * @param signatureGenerationRequest
     * @param signatureTokenConnection
     */
    private void setSignatureParameters(AbstractSignatureParameters parameters,
            SignatureGenerationRequest signatureGenerationRequest, SignatureTokenConnection signatureTokenConnection) {

        // Always the token's first key; the same entry is fetched again when the signature value
        // is computed.
        DSSPrivateKeyEntry dssPrivateKeyEntry = getDssPrivateKeyEntry(signatureTokenConnection);

        // The level is looked up by the signature type's string form, so the two enums must share
        // names.
        parameters.setSignatureLevel(getEuropaDssSignatureLevel(signatureGenerationRequest.getSignatureType()));

        parameters.setSignaturePackaging(getSignaturePackaging(signatureGenerationRequest.getSignaturePackagingType()));

        parameters.setDigestAlgorithm(DigestAlgorithm.forName(signatureGenerationRequest.getDigestAlgorithmName()));

        // The chain merges the keystore chain with any chain sent in the request.
        parameters.setCertificateChain(getCertificateChain(signatureGenerationRequest, dssPrivateKeyEntry));

        parameters.setSigningCertificate(dssPrivateKeyEntry.getCertificate());

        // Any signature type whose constant name ends in LTA turns off the B-level trust-anchor
        // policy flag.
        if (signatureGenerationRequest.getSignatureType().name().endsWith("LTA")) {
            parameters.bLevel().setTrustAnchorBPPolicy(false);
        }

        // Only PAdES parameters get a fixed signature size and PDF options; the options are null
        // when no visualisation is requested.
        if (parameters instanceof PAdESSignatureParameters) {
            ((PAdESSignatureParameters) parameters).setSignatureSize(0x4a00);

            ((PAdESSignatureParameters) parameters)
                    .setSignatureOptions(getSignatureOptions(signatureGenerationRequest,
                            dssPrivateKeyEntry.getCertificate().getCertificate()));
        }

    }

    /**
     * retrieves the signature value from an inline signature request. (signature request with document to sign).
     * 
     * @param signatureTokenConnection
     * @param service
     * @param documentToSign
     * @param parameters
     */
    private SignatureValue getSignatureValueFromInlineDocument(SignatureTokenConnection signatureTokenConnection,
            DocumentSignatureService<AbstractSignatureParameters> service, DSSDocument documentToSign,
            AbstractSignatureParameters parameters) {

        // Same first key as in setSignatureParameters, so the signing certificate and the key
        // actually used agree.
        DSSPrivateKeyEntry dssPrivateKeyEntry = getDssPrivateKeyEntry(signatureTokenConnection);

        // The service derives the bytes to sign from the document and the fully populated
        // parameters, so parameters must be complete first.
        ToBeSigned dataToSign = service.getDataToSign(documentToSign, parameters);

        // The token hashes the data with the parameters' digest algorithm before signing.
        return signatureTokenConnection.sign(dataToSign, parameters.getDigestAlgorithm(), dssPrivateKeyEntry);
    }

    /**
     * retrieves the signature value from a reference signature request (signature request without document to sign).
     * 
     * @param signatureTokenConnection
     * @param documentToSign
     * @param parameters
     */
    private SignatureValue getSignatureValueFromReferenceDocument(SignatureTokenConnection signatureTokenConnection,
            DSSDocument documentToSign, AbstractSignatureParameters parameters) {

        // The try only guards the DER encoding of the DigestInfo, the one step here that throws
        // IOException.
        try {
            DSSPrivateKeyEntry dssPrivateKeyEntry = getDssPrivateKeyEntry(signatureTokenConnection);

            // The document must be a ReferencedDocument; any other DSSDocument fails this cast
            // with ClassCastException, which is not caught here.
            byte[] digestValue = ((ReferencedDocument) documentToSign).getDigest();

            // The DigestInfo pairs the OID of the configured digest algorithm with the supplied
            // digest; the digest must already have been computed with that algorithm, since
            // nothing here checks it.
            DigestInfo digestInfo = new DigestInfo(AlgorithmIdentifier.getInstance(parameters.getDigestAlgorithm()
                    .getOid()), digestValue);
            // the DER-encoded DigestInfo is signed as is, without a digest algorithm
            ToBeSigned dataToSign = new ToBeSigned(digestInfo.getEncoded("DER"));

            return signatureTokenConnection.sign(dataToSign, null, dssPrivateKeyEntry);
        } catch (IOException e) {

            throw new DSSException("digest info encoding error");

        }

    }

    /**
     * check the signer certificate validity.
     * 
     * @param signerCertificate
     * @throws CertificateNotYetValidException
     * @throws CertificateExpiredException
     */
    private void checkCertificateValidity(Optional<X509Certificate> signerCertificate)
            throws CertificateNotYetValidException, CertificateExpiredException {

        // get() cannot fail here because the caller wraps a non-null certificate with Optional.of;
        // checkValidity compares against the current time.
        signerCertificate.get().checkValidity();
    }

    /**
     * returns the certificate trust chain.
     * 
     * @param signatureGenerationRequest
     * @param dssPrivateKeyEntry
     */
    private Set<CertificateToken> getCertificateChain(SignatureGenerationRequest signatureGenerationRequest,
            DSSPrivateKeyEntry dssPrivateKeyEntry) {

        // we add the client keystore certificate chain and the certificate chain given in the request.
        Set<CertificateToken> certificateChain = new HashSet<CertificateToken>(Arrays.asList(dssPrivateKeyEntry
                .getCertificateChain()));

        // With no chain in the request only the keystore chain is returned; duplicate tokens
        // collapse through the set's equality.
        if (signatureGenerationRequest.getCertificateChain() != null) {
            certificateChain.addAll(Lists.newArrayList(signatureGenerationRequest.getCertificateChain()).stream()
                    .map(c -> new CertificateToken(c)).collect(Collectors.toSet()));
        }

        // Returned as a HashSet, so the original chain order is not kept.
        return certificateChain;
    }

    /**
     * checks the signer certificate revocation status.
     * 
     * @param signerCertificate
     * @param x509CRLs
     * @throws CertificateRevokedException
     */
    private void checkCertificateRevocation(Optional<X509Certificate> signerCertificate, Set<X509CRL> x509CRLs)
            throws CertificateRevokedException {

        // retrieve the CRL corresponding to the signer certificate issuer
        X509CRL issuerCRL = x509CRLs
                .stream()
                .filter(x509CRL -> x509CRL.getIssuerX500Principal().equals(
                        signerCertificate.get().getIssuerX500Principal())).findFirst()
                .orElseThrow(() -> new DSSException("none CRL corresponding to signer certificate issuer"));

        // extract the revoked certificate informations
        Optional<X509CRLEntry> revokedCertificate = Optional.ofNullable(issuerCRL.getRevokedCertificate(signerCertificate
                .get()));

        // The CRL used is the first whose issuer equals the signer certificate's issuer; an empty
        // CRL set or no match throws DSSException instead. An entry for the certificate in that
        // CRL means it is revoked.
        if (revokedCertificate.isPresent()) {
            // Missing reason defaults to UNSPECIFIED, missing certificate issuer to an empty
            // principal, and no extensions are passed.
            throw new CertificateRevokedException(revokedCertificate.get().getRevocationDate(),
                    Optional.ofNullable(revokedCertificate.get().getRevocationReason()).orElse(CRLReason.UNSPECIFIED),
                    Optional.ofNullable(revokedCertificate.get().getCertificateIssuer()).orElse(
                            new X500Principal("")), Collections.EMPTY_MAP);
        }

    }

    /**
     * checks compatibility of signature type and document status (ie reference document status with some signature
     * types).
     * 
     * @param signatureType
     */
    private void checkSignatureTypeCompatibility(SignatureType signatureType) {

        // Only these three types pass; any other value, including null, is rejected.
        if (signatureType != SignatureType.CAdES_BASELINE_B && signatureType != SignatureType.XAdES_BASELINE_B
                && signatureType != SignatureType.XAdES_BASELINE_T) {
            throw new DSSException("incompatible mode for request signature type.");
        }
    }

    /**
     * returns the private key entry corresponding to the signature token connection.
     * 
     * @param signatureTokenConnection
     */
    private DSSPrivateKeyEntry getDssPrivateKeyEntry(SignatureTokenConnection signatureTokenConnection) {

        // Always the first key; an empty key list throws IndexOutOfBoundsException.
        return signatureTokenConnection.getKeys().get(0);
    }

    /**
     * converts a signature type to a european dss signature level.
     * 
     * @param signatureType
     */
    private SignatureLevel getEuropaDssSignatureLevel(SignatureType signatureType) {

        // toString must match a DSS signature level name for this lookup to find a level.
        return SignatureLevel.valueByName(signatureType.toString());
    }

    /**
     * check the signer certificate status(validity and revocation status).
     * 
     * @param signerCertificate
     * @param x509CRLs
     */
    private void checkCertificateStatus(X509Certificate signerCertificate, Set<X509CRL> x509CRLs) throws DSSException {

        try {
            // A null certificate raises NullPointerException with this message, which the catch
            // below turns into a DSSException.
            Optional<X509Certificate> x509CertificateOptional = Optional.of(Objects.requireNonNull(signerCertificate,
                    "Signer Certificate could not be null"));

            // Validity is checked before revocation, so an expired certificate is reported without
            // any CRL lookup.
            checkCertificateValidity(x509CertificateOptional);

            checkCertificateRevocation(x509CertificateOptional, x509CRLs);

        } catch (Exception e) {
            // Every exception from the checks, including a DSSException for a missing CRL or a
            // NullPointerException from a null CRL set, is logged and rethrown as a DSSException
            // carrying it as the cause.
            LOGGER.error("checkCertificateStatus : ", e);
            throw new DSSException(e);

        }

    }

    /**
     * returns pdf signature options with signature visualisation parameters.
     * 
     * @param signatureGenerationRequest
     * @param signerCertificate
     */
    private SignatureOptions getSignatureOptions(SignatureGenerationRequest signatureGenerationRequest,
            X509Certificate signerCertificate) {

        // Options are built only when visualisation parameters exist and the signature type name
        // contains PAdES.
        if (signatureGenerationRequest.getPdfSignatureVisualisationParameters() != null
                && signatureGenerationRequest.getSignatureType().toString().contains("PAdES")) {
            SignatureOptions options = new SignatureOptions();
            try {

                options.setVisualSignature(getPdVisibleSigProperties(signatureGenerationRequest, signerCertificate));
                // The page is set both on the options and inside the visible properties built
                // above.
                options.setPage(signatureGenerationRequest.getPdfSignatureVisualisationParameters().getSignaturePage());
                return options;

            } catch (IOException e) {
                // IOExceptions from reading the document or building the image become
                // SignatureVisualisationException.
                throw new SignatureVisualisationException(e);

            }
        }
        // Null means no visible signature options for this PAdES signature.
        return null;
    }

    /**
     * returns the pdf visible signature properties.
     * 
     * @param signatureGenerationRequest
     * @param signerCertificate
     * @throws IOException
     */
    private PDVisibleSigProperties getPdVisibleSigProperties(SignatureGenerationRequest signatureGenerationRequest,
            X509Certificate signerCertificate) throws IOException {

        // All visible fields below come from this one parameter object.
        PDFSignatureVisualisationParameters parameters = signatureGenerationRequest
                .getPdfSignatureVisualisationParameters();

        PDVisibleSigProperties signatureProperties = new PDVisibleSigProperties();
        // buildSignature is called last, after the designer is attached, since it builds the
        // visible signature from that designer.
        signatureProperties.signerName(parameters.getSignerName()).signerLocation(parameters.getSignerLocation())
                .signatureReason(parameters.getSignatureReason()).page(parameters.getSignaturePage())
                .visualSignEnabled(true)
                .setPdVisibleSignature(getPdVisibleSignDesigner(signatureGenerationRequest, signerCertificate))
                .buildSignature();

        return signatureProperties;
    }

    /**
     * returns the pdf signature designer.
     * 
     * @param signatureGenerationRequest
     * @param signerCertificate
     * @throws IOException
     */
    private PDVisibleSignDesigner getPdVisibleSignDesigner(SignatureGenerationRequest signatureGenerationRequest,
            X509Certificate signerCertificate) throws IOException {

        PDVisibleSignDesigner visibleSig = null;
        PDFSignatureVisualisationParameters parameters = signatureGenerationRequest
                .getPdfSignatureVisualisationParameters();
        // The designer reads the request's own document bytes to get page geometry, not the
        // DSSDocument passed to signDocument.
        InputStream documentToSign = new ByteArrayInputStream(signatureGenerationRequest.getDocumentToSign()
                .getContent());

        // Text present: the helper renders an image combining the text and signer certificate;
        // otherwise the raw image bytes are used.
        if (StringUtils.hasText(parameters.getSignatureText())) {
            visibleSig = new PDVisibleSignDesigner(documentToSign, signatureImageHelper.getSignatureImageWithText(
                    parameters, signerCertificate), parameters.getSignaturePage());

        } else {

            // Null image content makes this constructor throw NullPointerException.
            ByteArrayInputStream signatureImageStream = new ByteArrayInputStream(
                    parameters.getSignatureImageContent());
            visibleSig = new PDVisibleSignDesigner(documentToSign, signatureImageStream,
                    parameters.getSignaturePage());

        }
        // The Y value given to the designer is page height minus image height minus the requested
        // Y, e.g. 842 - 50 - 100 = 692.
        return visibleSig.xAxis(parameters.getSignaturePosX())
                .yAxis(visibleSig.getPageHeight() - visibleSig.getHeight() - parameters.getSignaturePosY())
                .signatureFieldName(parameters.getSignatureFieldName());

    }
}
