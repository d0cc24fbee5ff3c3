/*
 * Turns a signature generation request into DSS signature parameters, checks the signer
 * certificate, and produces a signed document. signDocument does everything in one call with a
 * token connection. The split flow is getDataToSign, then signOperation on a token, then
 * getSignedDocument. Both ends of the split flow rebuild the same PAdES parameters from the
 * request and an external certificate. Each path sets a timestamp source chosen by the form of the
 * request's URL, then checks the certificate's dates and CRL entry before anything is signed. For
 * PAdES types, a visible signature appearance is also built with PDFBox from the request's
 * visualisation settings.
 */
package com.ixlalor.certeurope.certsigncenter.engine.signature.dss;

import com.google.common.collect.Lists;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.enumeration.SignaturePackagingType;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.enumeration.SignatureType;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.BaselineParameters;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.PDFSignatureVisualisationParameters;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.request.SignatureGenerationRequest;
import com.ixlalor.certeurope.certsigncenter.engine.signature.exceptions.SignatureVisualisationException;
import com.ixlalor.certeurope.certsigncenter.engine.signature.helpers.CryptomathicTSService;
import com.ixlalor.certeurope.certsigncenter.engine.signature.helpers.ReferencedDocument;
import com.ixlalor.certeurope.certsigncenter.engine.signature.helpers.signature.view.image.SignatureImageHelper;
import com.ixlalor.certeurope.certsigncenter.engine.signature.helpers.signature.view.text.SignatureTextVariableHelper;

import eu.europa.esig.dss.AbstractSignatureParameters;
import eu.europa.esig.dss.DSSDocument;
import eu.europa.esig.dss.DSSException;
import eu.europa.esig.dss.DigestAlgorithm;
import eu.europa.esig.dss.Policy;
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
import eu.europa.esig.dss.x509.tsp.TSPSource;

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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.security.auth.x500.X500Principal;
import javax.swing.plaf.ColorUIResource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.visible.PDVisibleSigProperties;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.visible.PDVisibleSignDesigner;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.visible.PDVisibleSignTextDesigner;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * Spring singleton. Request data travels only through method arguments; the only fields are the
 * injected image helper, the logger and the two timeout settings.
 */
@Service
public class SServiceUtil {

    /**
     * Used only when visible PAdES signature settings carry signature text, to render that text
     * into the signature image.
     */
    @Autowired
    private SignatureImageHelper signatureImageHelper;

    private Logger LOGGER = LoggerFactory.getLogger(SServiceUtil.class);

    /**
     * Connection timeout given to the HTTP timestamp data loader; the socket timeout below is
     * applied the same way.
     */
    @Value("${ts.service.timeout.connection}")
    private int timeoutConnection;

    @Value("${ts.service.timeout.socket}")
    private int timeoutSocket;

    /**
     * One-step signing: set the timestamp source, fill the given parameters from the request and
     * the token's first key, check the signer certificate, get the signature value, then let the
     * service build the signed document. The certificateVerifier argument is not read here.
     */
    public DSSDocument signDocument(AbstractSignatureParameters parameters, DocumentSignatureService service,
                                    SignatureGenerationRequest signatureGenerationRequest, CertificateVerifier certificateVerifier,
                                    DSSDocument documentToSign, SignatureTokenConnection signatureTokenConnection) {
        // The service must have its timestamp source before signDocument runs. If the request has
        // no URL text, whatever source the service already holds is left in place.
        setTSPSource(service, signatureGenerationRequest);
        // Must come before the status check, because this is where the signing certificate is
        // taken from the token's first key and put into the parameters.
        setSignatureParameters(parameters, signatureGenerationRequest, signatureTokenConnection);
        // Runs before any signature value is computed, so an expired, not-yet-valid or revoked
        // certificate stops the request before the token is used.
        checkCertificateStatus(parameters.getSigningCertificate().getCertificate(), signatureGenerationRequest.getX509CRLs());
        SignatureValue signatureValue = getSignatureValue(signatureTokenConnection, signatureGenerationRequest, service, documentToSign, parameters);
        return service.signDocument(documentToSign, parameters, signatureValue);
    }

    /**
     * Last step of the split flow. The parameters are rebuilt from the request, so the request,
     * including its signing date, and the certificate must be the same ones given to
     * getDataToSign; otherwise the signed attributes differ from what the token signed.
     */
    public DSSDocument getSignedDocument(SignatureValue signatureValue,
                                         DocumentSignatureService<PAdESSignatureParameters> service,
                                         SignatureGenerationRequest signatureGenerationRequest, CertificateVerifier certificateVerifier,
                                         DSSDocument documentToSign,
                                         X509Certificate signerCertificate) {
        setTSPSource(service, signatureGenerationRequest);
        PAdESSignatureParameters padesParameters = getPAdESSignatureParameters(signatureGenerationRequest, signerCertificate);
        checkCertificateStatus(padesParameters.getSigningCertificate().getCertificate(), signatureGenerationRequest.getX509CRLs());
        return service.signDocument(documentToSign, padesParameters, signatureValue);
    }

    /**
     * First step of the split flow: returns the bytes the token must sign, built from the request
     * and the given certificate rather than from a token key.
     */
    public ToBeSigned getDataToSign(DocumentSignatureService<PAdESSignatureParameters> service,
                                    SignatureGenerationRequest signatureGenerationRequest, DSSDocument documentToSign,
                                    X509Certificate signerCertificate) {
        setTSPSource(service, signatureGenerationRequest);
        PAdESSignatureParameters padesParameters = getPAdESSignatureParameters(signatureGenerationRequest, signerCertificate);
        checkCertificateStatus(padesParameters.getSigningCertificate().getCertificate(), signatureGenerationRequest.getX509CRLs());
        return service.getDataToSign(documentToSign, padesParameters);
    }

    /**
     * Middle step of the split flow. The caller picks the digest algorithm, which should match the
     * one in the request used for the other two steps.
     */
    public SignatureValue signOperation(SignatureTokenConnection signatureTokenConnection, ToBeSigned dataToSign, DigestAlgorithm digestAlgorithm) {
        DSSPrivateKeyEntry dssPrivateKeyEntry = getDssPrivateKeyEntry(signatureTokenConnection);
        return signatureTokenConnection.sign(dataToSign, digestAlgorithm, dssPrivateKeyEntry);
    }


    /**
     * Builds fresh PAdES parameters on each call. The signature policy is not set here, unlike in
     * setSignatureParameters.
     */
    private PAdESSignatureParameters getPAdESSignatureParameters(SignatureGenerationRequest signatureGenerationRequest, X509Certificate signerCertificate) {
        PAdESSignatureParameters parameters = new PAdESSignatureParameters();
        parameters.setSignatureLevel(getEuropaDssSignatureLevel(signatureGenerationRequest.getSignatureType()));
        parameters.setSignaturePackaging(getSignaturePackaging(signatureGenerationRequest.getSignaturePackagingType()));
        parameters.setDigestAlgorithm(DigestAlgorithm.forName(signatureGenerationRequest.getDigestAlgorithmName()));
        // The request chain is optional. When it is present, its certificates are wrapped in
        // order, and the chain holds no token certificates.
        if (signatureGenerationRequest.getCertificateChain() != null) {
            parameters.setCertificateChain(Lists.newArrayList(signatureGenerationRequest.getCertificateChain()).stream().map(c -> new CertificateToken(c)).collect(Collectors.toList()));
        }
        parameters.setSigningCertificate(new CertificateToken(signerCertificate));
        // The signing date comes from the request, which lets getDataToSign and getSignedDocument
        // produce matching signed attributes.
        parameters.bLevel().setSigningDate(signatureGenerationRequest.getSigningDate());
        // Only signature types whose enum name ends in "LTA" turn off the trust-anchor B-level
        // policy flag.
        if(signatureGenerationRequest.getSignatureType().name().endsWith("LTA"))
            parameters.bLevel().setTrustAnchorBPPolicy(false);


        if ((parameters instanceof PAdESSignatureParameters)) {
            // Sets the fixed signature size the PAdES parameters reserve for the signature. The
            // visible appearance options may be null when no visualisation applies.
            parameters.setSignatureSize(18944);
            parameters.setSignatureOptions(getSignatureOptions(signatureGenerationRequest, signerCertificate));
        }
        return parameters;

    }

    /**
     * Maps by constant name, so a request packaging type with no same-named DSS constant makes
     * valueOf throw IllegalArgumentException. Null stays null.
     */
    private SignaturePackaging getSignaturePackaging(SignaturePackagingType signaturePackagingType) {
        if (signaturePackagingType == null) {
            return null;
        }
        return SignaturePackaging.valueOf(signaturePackagingType.name());
    }

    private void setTSPSource(DocumentSignatureService service, SignatureGenerationRequest signatureGenerationRequest) {
        if (StringUtils.hasText(signatureGenerationRequest.getTimeStampServerUrlService())) {
            TSPSource tspSource = getTSPSource(signatureGenerationRequest.getTimeStampServerUrlService());
            service.setTspSource(tspSource);
        }
    }

    /**
     * A URL that starts with "http", in any letter case, which includes "https", gets an online
     * RFC 3161 source. Anything else is treated as host:port for the socket-based timestamp
     * service.
     */
    public TSPSource getTSPSource(String url) {
        if (url.toLowerCase().startsWith("http")) {
            return getOnlineTSPSource(url);
        }
        return getCryptomathicTSService(url);
    }

    /**
     * The loader gets the configured connection and socket timeouts, so a slow timestamp server
     * fails within those limits instead of hanging the signing call.
     */
    private OnlineTSPSource getOnlineTSPSource(String tsUrl) {
        TimestampDataLoader commonsHttpDataLoader = new TimestampDataLoader();
        commonsHttpDataLoader.setTimeoutConnection(timeoutConnection);
        commonsHttpDataLoader.setTimeoutSocket(timeoutSocket);
        OnlineTSPSource tspSource = new OnlineTSPSource(tsUrl);
        tspSource.setDataLoader(commonsHttpDataLoader);
        return tspSource;
    }

    /**
     * Splits on the colon: "tshost:3180" gives host "tshost" and port 3180. A missing or
     * non-numeric port throws inside the try, is logged, and becomes a DSSException.
     */
    private CryptomathicTSService getCryptomathicTSService(String tsUrl) {
        try {
            String[] hostAndPort = tsUrl.split("\\:");
            return new CryptomathicTSService(hostAndPort[0], Integer.parseInt(hostAndPort[1]));
        }catch (Exception e) {
            LOGGER.error("error with Cryptomathic timestamp server configuration : ", e);
            throw new DSSException("unknown document type");
        }
    }

    /**
     * Inline documents are hashed and signed by the DSS service. Referenced documents supply only
     * their digest and are limited to the types allowed by checkSignatureTypeCompatibility.
     */
    private SignatureValue getSignatureValue(SignatureTokenConnection signatureTokenConnection, SignatureGenerationRequest signatureGenerationRequest,
                                             DocumentSignatureService service,
                                             DSSDocument documentToSign,
                                             AbstractSignatureParameters parameters) {
        switch (signatureGenerationRequest.getDocumentType()) {
            case INLINE:
                return getSignatureValueFromInlineDocument(signatureTokenConnection, service, documentToSign, parameters);
            case REFERENCE:
                checkSignatureTypeCompatibility(signatureGenerationRequest.getSignatureType());
                return getSignatureValueFromReferenceDocument(signatureTokenConnection, documentToSign, parameters);
            default:
                throw new DSSException("unknown document type");
        }
    }

    /**
     * Fills caller-supplied parameters, which may be of any DSS format. The PAdES-only steps run
     * only when the object is a PAdESSignatureParameters.
     */
    private void setSignatureParameters(AbstractSignatureParameters parameters,
                                        SignatureGenerationRequest signatureGenerationRequest,
                                        SignatureTokenConnection signatureTokenConnection) {

        DSSPrivateKeyEntry dssPrivateKeyEntry = getDssPrivateKeyEntry(signatureTokenConnection);

        parameters.setSignatureLevel(getEuropaDssSignatureLevel(signatureGenerationRequest.getSignatureType()));
        parameters.setSignaturePackaging(getSignaturePackaging(signatureGenerationRequest.getSignaturePackagingType()));
        parameters.setDigestAlgorithm(DigestAlgorithm.forName(signatureGenerationRequest.getDigestAlgorithmName()));
        // The chain starts with the token key's own chain and then adds any certificates given in
        // the request.
        parameters.setCertificateChain(getCertificateChain(signatureGenerationRequest, dssPrivateKeyEntry));
        parameters.setSigningCertificate(dssPrivateKeyEntry.getCertificate());
        // Null when the request has no baseline parameters or no policy, so the B-level policy is
        // set to null.
        parameters.getBLevelParams().setSignaturePolicy(mapSignaturePolicy(signatureGenerationRequest.getBaselineParameters()));
        if(signatureGenerationRequest.getSignatureType().name().endsWith("LTA"))
            parameters.bLevel().setTrustAnchorBPPolicy(false);


        if ((parameters instanceof PAdESSignatureParameters)) {
            ((PAdESSignatureParameters) parameters).setSignatureSize(18944);
            ((PAdESSignatureParameters) parameters).setSignatureOptions(getSignatureOptions(signatureGenerationRequest,
                    dssPrivateKeyEntry.getCertificate().getCertificate()));
        }
    }

    /**
     * Copies the request policy field by field into the DSS Policy bean. The digest algorithm is
     * resolved by name through DigestAlgorithm.forName.
     */
    private Policy mapSignaturePolicy(BaselineParameters baselineParameters) {
        if(!(baselineParameters == null || baselineParameters.getPolicy() == null)){
            Policy bean = new Policy();
            com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.Policy bPolicy = baselineParameters.getPolicy();
            bean.setDescription(bPolicy.getDescription());
            bean.setDigestAlgorithm(DigestAlgorithm.forName(bPolicy.getDigestAlgorithm().getName()));
            bean.setDigestValue(bPolicy.getDigestValue());
            bean.setId(bPolicy.getId());
            bean.setQualifier(bPolicy.getQualifier());
            bean.setSpuri(bPolicy.getSpuri());
            return bean;
        } else return null;
    }

    /**
     * Lets the service compute the data to sign from the full document and signs it with the
     * parameters' digest algorithm and the token's first key.
     */
    private SignatureValue getSignatureValueFromInlineDocument(SignatureTokenConnection signatureTokenConnection,
                                                               DocumentSignatureService<AbstractSignatureParameters> service,
                                                               DSSDocument documentToSign,
                                                               AbstractSignatureParameters parameters) {
        DSSPrivateKeyEntry dssPrivateKeyEntry = getDssPrivateKeyEntry(signatureTokenConnection);
        ToBeSigned dataToSign = service.getDataToSign(documentToSign, parameters);
        return signatureTokenConnection.sign(dataToSign, parameters.getDigestAlgorithm(), dssPrivateKeyEntry);
    }

    /**
     * Signs a precomputed digest. The document is never read; only its digest is used.
     */
    private SignatureValue getSignatureValueFromReferenceDocument(SignatureTokenConnection signatureTokenConnection,
                                                                  DSSDocument documentToSign,
                                                                  AbstractSignatureParameters parameters) {
        try {
            DSSPrivateKeyEntry dssPrivateKeyEntry = getDssPrivateKeyEntry(signatureTokenConnection);
            // The document must be a ReferencedDocument here, or the cast throws
            // ClassCastException. That exception is not caught by the IOException handler.
            byte[] digestValue = ((ReferencedDocument) documentToSign).getDigest();
            // Wraps the digest in a DigestInfo whose algorithm identifier is built from the
            // parameters' digest OID, then DER-encodes it. The token receives no digest algorithm,
            // because the bytes already hold the digest.
            DigestInfo digestInfo = new DigestInfo(
                    AlgorithmIdentifier.getInstance(parameters.getDigestAlgorithm().getOid()),
                    digestValue);
            ToBeSigned dataToSign = new ToBeSigned(digestInfo.getEncoded("DER"));
            return signatureTokenConnection.sign(dataToSign, null, dssPrivateKeyEntry);
        } catch (IOException e) {
            throw new DSSException("digest info encoding error");
        }
    }

    /**
     * Throws if the current time falls outside the certificate's notBefore and notAfter dates. The
     * Optional is expected to hold a value; checkCertificateStatus guarantees this.
     */
    private void checkCertificateValidity(Optional<X509Certificate> signerCertificate) throws CertificateNotYetValidException, CertificateExpiredException {
        signerCertificate.get().checkValidity();
    }

    /**
     * Certificates from the request are gathered into a Set before they are appended, so their
     * order is not kept. The token chain keeps its order at the front.
     */
    private List<CertificateToken> getCertificateChain(SignatureGenerationRequest signatureGenerationRequest, DSSPrivateKeyEntry dssPrivateKeyEntry) {
        List<CertificateToken> certificateChain = new ArrayList<>(Arrays.asList(dssPrivateKeyEntry.getCertificateChain()));
        if (signatureGenerationRequest.getCertificateChain() != null) {
            certificateChain.addAll(Lists.newArrayList(signatureGenerationRequest.getCertificateChain()).stream().map(c -> new CertificateToken(c)).collect(Collectors.toSet()));
        }
        return certificateChain;
    }

    /**
     * Picks the first CRL whose issuer name equals the signer certificate's issuer name. If no CRL
     * matches, including when the set is empty, a DSSException is thrown.
     */
    private void checkCertificateRevocation(Optional<X509Certificate> signerCertificate, Set<X509CRL> x509CRLs)
                    throws CertificateRevokedException {
        X509CRL issuerCRL = x509CRLs.stream().filter(x509CRL -> x509CRL.getIssuerX500Principal()
                        .equals(signerCertificate.get().getIssuerX500Principal()))
                        .findFirst()
                        .orElseThrow(() -> new DSSException("none CRL corresponding to signer certificate issuer"));
        // getRevokedCertificate returns null when the certificate is not listed, which the
        // Optional turns into "not revoked".
        Optional<X509CRLEntry> revokedCertificate = Optional.ofNullable(issuerCRL.getRevokedCertificate(signerCertificate.get()));
        if (revokedCertificate.isPresent()) {
            // A listed certificate raises CertificateRevokedException with its revocation date.
            // Missing reason and issuer default to UNSPECIFIED and an empty principal, and the
            // extensions map is empty.
            throw new CertificateRevokedException(revokedCertificate.get().getRevocationDate(),
                            Optional.ofNullable(revokedCertificate.get().getRevocationReason()).orElse(CRLReason.UNSPECIFIED),
                            Optional.ofNullable(revokedCertificate.get().getCertificateIssuer()).orElse(new X500Principal("")), Collections.emptyMap());
        }
    }

    /**
     * Only CAdES B, XAdES B and XAdES T are accepted for referenced documents; every other type
     * throws.
     */
    private void checkSignatureTypeCompatibility(SignatureType signatureType) {
        if (!(signatureType == SignatureType.CAdES_BASELINE_B || signatureType == SignatureType.XAdES_BASELINE_B ||
                        signatureType == SignatureType.XAdES_BASELINE_T)) {
            throw new DSSException("incompatible mode for request signature type.");
        }
    }

    /**
     * Always uses the first key of the token. A token with no keys throws
     * IndexOutOfBoundsException. signDocument calls this more than once and gets the same entry
     * each time.
     */
    private DSSPrivateKeyEntry getDssPrivateKeyEntry(SignatureTokenConnection signatureTokenConnection) {
        return signatureTokenConnection.getKeys().get(0);
    }

    /**
     * Relies on the request type's toString matching a DSS SignatureLevel name, for example
     * PAdES_BASELINE_B.
     */
    private SignatureLevel getEuropaDssSignatureLevel(SignatureType signatureType) {
        return SignatureLevel.valueByName(signatureType.toString());
    }


    /**
     * Any failure is logged and rethrown wrapped in a DSSException: a null certificate, bad dates,
     * a missing or null CRL set, no matching CRL, or a revocation.
     */
    private void checkCertificateStatus(X509Certificate signerCertificate, Set<X509CRL> x509CRLs) throws DSSException {
        try {
            Optional<X509Certificate> x509CertificateOptional = Optional.of(Objects.requireNonNull(signerCertificate, "Signer Certificate could not be null"));
            checkCertificateValidity(x509CertificateOptional);
            checkCertificateRevocation(x509CertificateOptional, x509CRLs);
        } catch (Exception e) {
            LOGGER.error("checkCertificateStatus : ", e);
            throw new DSSException(e);
        }
    }

    /**
     * Visible options are built only when visualisation settings exist and the signature type name
     * contains "PAdES". Otherwise null is returned and the PDF signature has no visible
     * appearance.
     */
    private SignatureOptions getSignatureOptions(SignatureGenerationRequest signatureGenerationRequest, X509Certificate signerCertificate) {
        if (signatureGenerationRequest.getPdfSignatureVisualisationParameters() != null && signatureGenerationRequest.getSignatureType().toString().contains("PAdES")) {
            SignatureOptions options = new SignatureOptions();
            try {
                options.setVisualSignature(getPdVisibleSigProperties(signatureGenerationRequest, signerCertificate));
                // The request page is 1-based and SignatureOptions is 0-based, so page 1 becomes
                // 0. Any IOException from building the appearance is rethrown as
                // SignatureVisualisationException.
                options.setPage(signatureGenerationRequest.getPdfSignatureVisualisationParameters().getSignaturePage() - 1);
            } catch (IOException e) {
                throw new SignatureVisualisationException(e);
            }
            return options;
        }
        return null;
    }

    /**
     * The properties keep the request's 1-based page. buildSignature is called last because it
     * builds the appearance from the values already set on the properties and designer.
     */
    private PDVisibleSigProperties getPdVisibleSigProperties(SignatureGenerationRequest signatureGenerationRequest,
                                                             X509Certificate signerCertificate) throws IOException {
        PDFSignatureVisualisationParameters parameters = signatureGenerationRequest.getPdfSignatureVisualisationParameters();
        PDVisibleSigProperties signatureProperties = new PDVisibleSigProperties();
        signatureProperties
                .signerName(parameters.getSignerName())
                .signerLocation(parameters.getSignerLocation())
                .signatureReason(parameters.getSignatureReason())
                .page(parameters.getSignaturePage()).visualSignEnabled(true)
                .setPdVisibleSignature(getPdVisibleSignDesigner(signatureGenerationRequest, signerCertificate))
                .buildSignature();
        return signatureProperties;
    }

    /**
     * Chooses the signature image and optional text lines, then places the field. Both branches
     * assign visibleSig, so it is never null at the formatter step.
     */
    private PDVisibleSignDesigner getPdVisibleSignDesigner(SignatureGenerationRequest signatureGenerationRequest,
                                                           X509Certificate signerCertificate) throws IOException {

        PDVisibleSignDesigner visibleSig = null;
        PDFSignatureVisualisationParameters parameters = signatureGenerationRequest.getPdfSignatureVisualisationParameters();
        // The designer reads the request's own document bytes to measure the target page. It does
        // not read the DSSDocument passed to the signing methods.
        InputStream documentToSign = new ByteArrayInputStream(signatureGenerationRequest.getDocumentToSign().getContent());
        // If signature text is present, the helper renders an image that combines the parameters
        // and the signer certificate. Otherwise the supplied image bytes are used, plus any
        // configured text lines.
        if (StringUtils.hasText(parameters.getSignatureText())) {
            visibleSig = new PDVisibleSignDesigner(documentToSign, signatureImageHelper.getSignatureImageWithText(parameters, signerCertificate), parameters.getSignaturePage());
        } else {
            InputStream signatureImageStream = new ByteArrayInputStream(parameters.getSignatureImageContent());
            visibleSig = new PDVisibleSignDesigner(documentToSign, signatureImageStream, parameters.getSignaturePage());

            //Set text lines to signature image
            if(CollectionUtils.isNotEmpty(parameters.getLines())) {
                // Each configured line becomes one text designer. The designer draws the lines
                // over the image in list order.
                List<PDVisibleSignTextDesigner> lines = parameters.getLines().stream().map(l -> {
                    PDVisibleSignTextDesigner line = new PDVisibleSignTextDesigner();
                    // Variables in the line text are resolved against the signer certificate. Null
                    // text or a null certificate are passed as empty Optionals.
                    line.setText(SignatureTextVariableHelper.buildSignatureText(Optional.ofNullable(l.getTextLineContent()), Optional.ofNullable(signerCertificate)));
                    // The font is set only when the line has one; otherwise the text designer's
                    // default font applies.
                    if(Objects.nonNull(l.getTextLineFont())) {
                        line.setTextFont(l.getTextLineFont().getPDFLocalFont());
                        line.setType1Font(l.getTextLineFont().getPDType1Font());
                    }
                    line.setTextFontColor(new ColorUIResource(l.getTextLineColor()));
                    line.setTextFontSize(l.getTextLineFontSize());
                    line.setTextXAxis(l.getTextLinePosX());
                    line.setTextYAxis(l.getTextLinePosY());
                    return line;
                }).collect(Collectors.toList());

                visibleSig.lines(lines);
            }
        }

        // The formatter rectangle matches the image size with zero padding, so the field area is
        // exactly the image.
        float[] formatterRectangleParams = {
                visibleSig.getWidth(), //Width of the field area == Formatter width based on a rect
                visibleSig.getHeight(), //Height of the field area == Formatter height based on a rect
                0, //X Padding between formatter and field area
                0}; //Y Padding between formatter and field area
        // The vertical position is page height minus image height minus the requested Y. For
        // example, 842 - 100 - 50 = 692, which flips the Y reference to the opposite page edge. X
        // is passed through unchanged.
        return visibleSig.formatterRectangleParams(formatterRectangleParams)
                .xAxis(parameters.getSignaturePosX())
                .yAxis(visibleSig.getPageHeight() - visibleSig.getHeight() - parameters.getSignaturePosY())
                .signatureFieldName(parameters.getSignatureFieldName());

    }

}
