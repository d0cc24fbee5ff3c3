/*
 * Drives DSS document signing for signature generation requests: it turns a request into DSS
 * signature parameters, fits the service with a timestamp source when the request has timestamp
 * parameters and, for PAdES services, with the PDFBox native drawer, then signs. Signing either
 * happens in one call with the token's key, or is split in two: computing the data to sign, then
 * assembling the signed document from a signature value made elsewhere. The document-level entry
 * points fit the service before building parameters, and all but
 * signDocumentWithoutCertificateCheckStatus check the signer certificate's validity window before
 * signing. Every path that holds a token uses the first key it lists. For PAdES signature types
 * with visualisation parameters, the request also yields a visible signature: an image, optionally
 * with a text block, placed in a field sized from the image.
 */
package com.ixlalor.certeurope.certsigncenter.engine.signature.dss;

import com.ixlalor.certeurope.certsigncenter.engine.signature.data.enumeration.PDFFont;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.enumeration.SignaturePackagingType;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.enumeration.SignatureType;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.BaselineParameters;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.PDFSignatureTextLineParameters;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.PDFSignatureVisualisationParameters;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.request.SignatureGenerationRequest;
import com.ixlalor.certeurope.certsigncenter.engine.signature.exceptions.SignatureVisualisationException;
import com.ixlalor.certeurope.certsigncenter.engine.signature.exceptions.UnknownGlyphInFontException;
import com.ixlalor.certeurope.certsigncenter.engine.signature.helpers.ReferencedDocument;
import com.ixlalor.certeurope.certsigncenter.engine.signature.helpers.signature.view.image.SignatureImageHelper;
import com.ixlalor.certeurope.certsigncenter.engine.signature.helpers.signature.view.text.SignatureTextVariableHelper;
import com.ixlalor.certeurope.certsigncenter.engine.signature.timestamp.creator.TSPSourceFactory;

import eu.europa.esig.dss.AbstractSignatureParameters;
import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.enumerations.SignatureLevel;
import eu.europa.esig.dss.enumerations.SignaturePackaging;
import eu.europa.esig.dss.enumerations.SignerTextPosition;
import eu.europa.esig.dss.enumerations.VisualSignatureAlignmentVertical;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.DSSException;
import eu.europa.esig.dss.model.Digest;
import eu.europa.esig.dss.model.FileDocument;
import eu.europa.esig.dss.model.InMemoryDocument;
import eu.europa.esig.dss.model.Policy;
import eu.europa.esig.dss.model.SignatureValue;
import eu.europa.esig.dss.model.TimestampParameters;
import eu.europa.esig.dss.model.ToBeSigned;
import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.pades.DSSFileFont;
import eu.europa.esig.dss.pades.DSSFont;
import eu.europa.esig.dss.pades.PAdESSignatureParameters;
import eu.europa.esig.dss.pades.PAdESTimestampParameters;
import eu.europa.esig.dss.pades.SignatureFieldParameters;
import eu.europa.esig.dss.pades.SignatureImageParameters;
import eu.europa.esig.dss.pades.SignatureImageTextParameters;
import eu.europa.esig.dss.pades.signature.PAdESService;
import eu.europa.esig.dss.pdf.pdfbox.PdfBoxNativeObjectFactory;
import eu.europa.esig.dss.pdf.pdfbox.visible.PdfBoxNativeFont;
import eu.europa.esig.dss.signature.DocumentSignatureService;
import eu.europa.esig.dss.spi.x509.tsp.TSPSource;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.SignatureTokenConnection;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * A Spring service whose only state is the two injected collaborators; everything per request
 * lives in the parameters and service objects passed in, which the methods fill in place.
 */
@Service
public class SServiceUtil {

    /**
     * Renders the signature image with its text drawn in, used only when the visualisation
     * parameters carry a signature text.
     */
    private final SignatureImageHelper signatureImageHelper;
    /**
     * Builds the timestamp source from a request's timestamp parameters; used only when the
     * request has them.
     */
    private final TSPSourceFactory tspSourceFactory;
    private Logger LOGGER = LoggerFactory.getLogger(SServiceUtil.class );

    public SServiceUtil(SignatureImageHelper signatureImageHelper, TSPSourceFactory tspSourceFactory) {
        this.signatureImageHelper = signatureImageHelper;
        this.tspSourceFactory = tspSourceFactory;
    }

    /**
     * @param parameters             can be an {@link eu.europa.esig.dss.xades.XAdESSignatureParameters} or a {@link eu.europa.esig.dss.pades.PAdESSignatureParameters}
     * @param service                can be a signature document service {@link  eu.europa.esig.dss.xades.signature.XAdESService}
     *                               or {@link eu.europa.esig.dss.pades.signature.PAdESService} depend on signature parameters
     */
    public DSSDocument signDocument(AbstractSignatureParameters parameters,
                                    DocumentSignatureService service,
                                    SignatureGenerationRequest signatureGenerationRequest,
                                    DSSDocument documentToSign,
                                    SignatureTokenConnection signatureTokenConnection) {

        // The service is fitted first, since both the data-to-sign step and the final signDocument
        // below run on it.
        setTSPSource(service, signatureGenerationRequest);
        setPdfObjFactory(service);

        // Fills the passed parameters in place; the signing certificate checked next comes from
        // the token's first key, so this call must come before the check.
        setSignatureParameters(parameters, signatureGenerationRequest, signatureTokenConnection);

        // Rejects a certificate outside its validity window at the current time, wrapped in
        // DSSException, before the key is used.
        checkCertificateStatus(parameters.getSigningCertificate().getCertificate());

        // Computes the signature value by the route the request's document type selects; the same
        // parameters object then goes to signDocument, so nothing may change it between the two
        // steps.
        SignatureValue signatureValue = getSignatureValue(
                signatureTokenConnection,
                signatureGenerationRequest,
                service,
                documentToSign,
                parameters
        );
        return service.signDocument(documentToSign, parameters, signatureValue);
    }

    /**
     * @param parameters             can be an {@link eu.europa.esig.dss.xades.XAdESSignatureParameters} or a {@link eu.europa.esig.dss.pades.PAdESSignatureParameters}
     * @param service                can be a signature document service {@link  eu.europa.esig.dss.xades.signature.XAdESService}
     *                               or {@link eu.europa.esig.dss.pades.signature.PAdESService} depend on signature parameters
     */
    public DSSDocument signDocumentWithoutCertificateCheckStatus(AbstractSignatureParameters parameters,
                                                                 DocumentSignatureService service,
                                                                 SignatureGenerationRequest signatureGenerationRequest,
                                                                 DSSDocument documentToSign,
                                                                 SignatureTokenConnection signatureTokenConnection) {

        // Same steps as signDocument except that the signer certificate's validity window is not
        // checked, so a certificate that is expired or not yet valid still signs.
        setTSPSource(service, signatureGenerationRequest);
        setPdfObjFactory(service);

        setSignatureParameters(parameters, signatureGenerationRequest, signatureTokenConnection);

        SignatureValue signatureValue = getSignatureValue(
                signatureTokenConnection,
                signatureGenerationRequest,
                service,
                documentToSign,
                parameters);

        return service.signDocument(documentToSign, parameters, signatureValue);
    }

    /**
     * Second half of the external signing flow: rebuilds the PAdES parameters from the request and
     * the signer certificate and embeds a signature value computed outside this class. The
     * parameters are built anew rather than kept from getDataToSign, so the request, above all its
     * signing date, and the certificate must match that earlier call for the signature to fit the
     * signed bytes.
     */
    public DSSDocument getSignedDocument(SignatureValue signatureValue,
                                         DocumentSignatureService<PAdESSignatureParameters, PAdESTimestampParameters> service,
                                         SignatureGenerationRequest signatureGenerationRequest,
                                         DSSDocument documentToSign,
                                         X509Certificate signerCertificate) {

        setTSPSource(service, signatureGenerationRequest);
        setPdfObjFactory(service);

        PAdESSignatureParameters padesParameters = getPAdESSignatureParameters(signatureGenerationRequest, signerCertificate);

        checkCertificateStatus(padesParameters.getSigningCertificate().getCertificate());

        return service.signDocument(documentToSign, padesParameters, signatureValue);
    }

    /**
     * First half of the external signing flow: builds PAdES parameters from the request and the
     * caller's certificate, checks the certificate's validity window, and returns the bytes the
     * signer must sign; no token is involved here.
     */
    public ToBeSigned getDataToSign(DocumentSignatureService<PAdESSignatureParameters, PAdESTimestampParameters> service,
                                    SignatureGenerationRequest signatureGenerationRequest,
                                    DSSDocument documentToSign,
                                    X509Certificate signerCertificate) {

        setTSPSource(service, signatureGenerationRequest);
        setPdfObjFactory(service);

        PAdESSignatureParameters padesParameters = getPAdESSignatureParameters(
                signatureGenerationRequest,
                signerCertificate
        );
        checkCertificateStatus(padesParameters.getSigningCertificate().getCertificate());
        return service.getDataToSign(documentToSign, padesParameters);
    }

    /**
     * Signs already computed data with the token's first key and the given digest algorithm;
     * neither the service nor a request is touched.
     */
    public SignatureValue signOperation(SignatureTokenConnection signatureTokenConnection,
                                        ToBeSigned dataToSign,
                                        DigestAlgorithm digestAlgorithm) {
        DSSPrivateKeyEntry dssPrivateKeyEntry = getDssPrivateKeyEntry(signatureTokenConnection);
        return signatureTokenConnection.sign(dataToSign, digestAlgorithm, dssPrivateKeyEntry);
    }

    /**
     * Builds PAdES parameters without a token: level, packaging and digest algorithm come from the
     * request, the signing certificate from the argument, and the chain only from the request.
     * Unlike setSignatureParameters, no signature policy is set here.
     */
    private PAdESSignatureParameters getPAdESSignatureParameters(SignatureGenerationRequest signatureGenerationRequest,
                                                                 X509Certificate signerCertificate) {


        PAdESSignatureParameters parameters = new PAdESSignatureParameters();
        parameters.setSignatureLevel(getEuropaDssSignatureLevel(signatureGenerationRequest.getSignatureType()));
        parameters.setSignaturePackaging(getSignaturePackaging(signatureGenerationRequest.getSignaturePackagingType()));
        parameters.setDigestAlgorithm(DigestAlgorithm.forName(signatureGenerationRequest.getDigestAlgorithmName()));
        // With no chain in the request, no chain is set here; otherwise each request certificate
        // is wrapped in a CertificateToken in array order.
        if (signatureGenerationRequest.getCertificateChain() != null) {
            parameters.setCertificateChain(Arrays.stream(signatureGenerationRequest.getCertificateChain()).map(CertificateToken::new).collect(Collectors.toList()));
        }
        parameters.setSigningCertificate(new CertificateToken(signerCertificate));
        // The signing date comes from the request, not the clock, so the parameters built by
        // getDataToSign and by getSignedDocument for the same request carry the same date.
        parameters.bLevel().setSigningDate(signatureGenerationRequest.getSigningDate());
        // Matches any signature type whose enum name ends in LTA; for those the B-level trust
        // anchor BP policy flag is set to false.
        if (signatureGenerationRequest.getSignatureType().name().endsWith("LTA")) {
            parameters.bLevel().setTrustAnchorBPPolicy(false);
        }

        // Reserves 18944 bytes in the PDF for the signature contents, the same fixed size
        // setSignatureParameters uses, so both flows reserve the same room.
        parameters.setContentSize(18944);

        // Adds the visible signature if the request asks for one, with the given certificate
        // supplying the text variables.
        setSignatureOptions(parameters, signatureGenerationRequest, signerCertificate);
        return parameters;

    }

    /**
     * Maps by enum constant name, e.g. a packaging type named ENVELOPED becomes
     * SignaturePackaging.ENVELOPED; a name without a DSS counterpart makes valueOf throw
     * IllegalArgumentException, and null stays null.
     */
    private SignaturePackaging getSignaturePackaging(SignaturePackagingType signaturePackagingType) {
        if(signaturePackagingType == null) {
            return null;
        }

        return SignaturePackaging.valueOf(signaturePackagingType.name());
    }

    /**
     * Only a request with timestamp parameters changes the service's timestamp source; otherwise
     * this method leaves the service as it is.
     */
    private void setTSPSource(DocumentSignatureService service, SignatureGenerationRequest signatureGenerationRequest) {
        if (signatureGenerationRequest.getTimeStampParameters() != null) {
            TSPSource tspSource = tspSourceFactory.create(signatureGenerationRequest.getTimeStampParameters());
            service.setTspSource(tspSource);
        }
    }



    /**
     * INLINE and DIGEST documents let the service compute the data to sign; REFERENCE documents
     * are signed over their stored digest, but only for the types checkSignatureTypeCompatibility
     * allows. A null document type makes the switch throw NullPointerException.
     */
    private SignatureValue getSignatureValue(SignatureTokenConnection signatureTokenConnection,
                                             SignatureGenerationRequest signatureGenerationRequest,
                                             DocumentSignatureService service,
                                             DSSDocument documentToSign,
                                             AbstractSignatureParameters parameters) {

        switch (signatureGenerationRequest.getDocumentType()) {
            case INLINE:
            case DIGEST:
                return getSignatureValueFromInlineDocument(
                        signatureTokenConnection,
                        service,
                        documentToSign,
                        parameters
                );

            case REFERENCE:
                // The type check runs before the key is fetched, so an unsupported type fails
                // without a signing attempt.
                checkSignatureTypeCompatibility(signatureGenerationRequest.getSignatureType());
                return getSignatureValueFromReferenceDocument(
                        signatureTokenConnection,
                        documentToSign,
                        parameters
                );
            default:
                // Reached only by a document type constant not listed above.
                throw new DSSException("unknown document type");
        }
    }


    /**
     * Fills caller-supplied parameters from the request and the token: the signing certificate is
     * the first key's certificate and the chain joins the key's chain with the request's. The
     * PAdES steps run only for a PAdESSignatureParameters object, so other parameter types get no
     * content size and no visible signature.
     */
    private void setSignatureParameters(AbstractSignatureParameters parameters, SignatureGenerationRequest signatureGenerationRequest,
                                        SignatureTokenConnection signatureTokenConnection) {
        DSSPrivateKeyEntry dssPrivateKeyEntry = getDssPrivateKeyEntry(signatureTokenConnection);
        parameters.setSignatureLevel(getEuropaDssSignatureLevel(signatureGenerationRequest.getSignatureType()));
        parameters.setSignaturePackaging(getSignaturePackaging(signatureGenerationRequest.getSignaturePackagingType()));
        parameters.setDigestAlgorithm(DigestAlgorithm.forName(signatureGenerationRequest.getDigestAlgorithmName()));
        parameters.setCertificateChain(getCertificateChain(signatureGenerationRequest, dssPrivateKeyEntry));
        parameters.setSigningCertificate(dssPrivateKeyEntry.getCertificate());

        // A request without baseline parameters, or without a policy in them, sets the policy to
        // null.
        parameters.bLevel().setSignaturePolicy(mapSignaturePolicy(signatureGenerationRequest.getBaselineParameters()));
        if (signatureGenerationRequest.getSignatureType().name().endsWith("LTA")) {
            parameters.bLevel().setTrustAnchorBPPolicy(false);
        }

        if (parameters instanceof PAdESSignatureParameters) {
            // Set the fixed signature size.
            ((PAdESSignatureParameters) parameters).setContentSize(18944);

            setSignatureOptions((PAdESSignatureParameters) parameters, signatureGenerationRequest, dssPrivateKeyEntry.getCertificate().getCertificate());
        }
    }


    /**
     * Copies the request's policy field by field into a DSS Policy; the digest algorithm is
     * matched by its name, so that name must be one DSS knows.
     */
    private Policy mapSignaturePolicy(BaselineParameters baselineParameters) {
        if(baselineParameters == null || baselineParameters.getPolicy() == null) {
            return null;
        }

        Policy policy = new Policy();
        com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.Policy bPolicy = baselineParameters.getPolicy();
        policy.setDescription(bPolicy.getDescription());
        policy.setDigestAlgorithm(DigestAlgorithm.forName(bPolicy.getDigestAlgorithm().getName()));
        policy.setDigestValue(bPolicy.getDigestValue());
        policy.setId(bPolicy.getId());
        policy.setSpuri(bPolicy.getSpuri());
        policy.setQualifier(bPolicy.getQualifier());

        return policy;
    }

    /**
     * The service derives the bytes to sign from the document and parameters, and the token signs
     * them with the parameters' digest algorithm, so the parameters must be complete before this
     * call.
     */
    private SignatureValue getSignatureValueFromInlineDocument(
            SignatureTokenConnection signatureTokenConnection,
            DocumentSignatureService<AbstractSignatureParameters, TimestampParameters> service,
            DSSDocument documentToSign,
            AbstractSignatureParameters parameters) {
        DSSPrivateKeyEntry dssPrivateKeyEntry = getDssPrivateKeyEntry(signatureTokenConnection);
        ToBeSigned dataToSign = service.getDataToSign(documentToSign, parameters);
        return signatureTokenConnection.sign(dataToSign, parameters.getDigestAlgorithm(),
                dssPrivateKeyEntry);
    }

    /**
     * Signs without the document's content: its stored digest is wrapped in a DigestInfo under the
     * parameters' digest algorithm OID, DER-encoded, and handed to the token with no digest
     * algorithm, as the bytes already hold the digest. The document must be a ReferencedDocument
     * or the cast throws ClassCastException; an IOException from encoding becomes a DSSException.
     */
    private SignatureValue getSignatureValueFromReferenceDocument(SignatureTokenConnection signatureTokenConnection,
                                                                  DSSDocument documentToSign, AbstractSignatureParameters parameters) {
        try {
            DSSPrivateKeyEntry dssPrivateKeyEntry = getDssPrivateKeyEntry(signatureTokenConnection);
            byte[] digestValue = ((ReferencedDocument) documentToSign).getDigest();
            DigestInfo digestInfo = new DigestInfo(AlgorithmIdentifier.getInstance(parameters.getDigestAlgorithm().getOid()), digestValue);
            ToBeSigned dataToSign = new ToBeSigned(digestInfo.getEncoded("DER"));
            return signatureTokenConnection.sign(dataToSign, null, null,
                    dssPrivateKeyEntry);
        } catch (IOException e) {
            throw new DSSException("digest info encoding error");
        }
    }

    /**
     * Checks the certificate against the current time; an empty Optional would make get() throw
     * NoSuchElementException, but checkCertificateStatus only passes a present one.
     */
    private void checkCertificateValidity(Optional<X509Certificate> signerCertificate) throws CertificateNotYetValidException, CertificateExpiredException {
            signerCertificate.get().checkValidity();
    }

    /**
     * Returns the key entry's chain first, then appends every certificate the request lists. The
     * request's certificates pass through a set, so duplicates among them collapse by
     * CertificateToken equality and their order is not kept, while a certificate found in both
     * sources appears twice.
     */
    private List<CertificateToken> getCertificateChain(SignatureGenerationRequest signatureGenerationRequest, DSSPrivateKeyEntry dssPrivateKeyEntry) {
        List<CertificateToken> certificateChain = new ArrayList<>(Arrays.asList(dssPrivateKeyEntry.getCertificateChain()));
        if (signatureGenerationRequest.getCertificateChain() != null) {
            certificateChain.addAll(
                    Arrays.stream(signatureGenerationRequest.getCertificateChain()).map(CertificateToken::new).collect(Collectors.toSet())
            );
        }
        return certificateChain;
    }

    /**
     * For REFERENCE documents only CAdES_BASELINE_B, XAdES_BASELINE_B and XAdES_BASELINE_T are
     * accepted; any other type, null included, throws DSSException.
     */
    private void checkSignatureTypeCompatibility(SignatureType signatureType) {
        if (signatureType != SignatureType.CAdES_BASELINE_B && signatureType != SignatureType.XAdES_BASELINE_B && signatureType != SignatureType.XAdES_BASELINE_T) {
            throw new DSSException("incompatible mode for request signature type.");
        }
    }

    /**
     * Every signing path uses the first key the token lists; a token with no keys makes get(0)
     * throw IndexOutOfBoundsException.
     */
    private DSSPrivateKeyEntry getDssPrivateKeyEntry(SignatureTokenConnection signatureTokenConnection) {
        return signatureTokenConnection.getKeys().get(0);
    }

    /**
     * Looks up the DSS level by the type's toString text, so each request type's text must match a
     * DSS level name; a null type throws NullPointerException.
     */
    private SignatureLevel getEuropaDssSignatureLevel(SignatureType signatureType) {
        return SignatureLevel.valueByName(signatureType.toString());
    }

    /**
     * Any failure, whether a null certificate, one not yet valid or an expired one, is logged and
     * rethrown as a DSSException wrapping the original, so callers see one exception type.
     */
    private void checkCertificateStatus(X509Certificate signerCertificate) throws DSSException {
        try {
            Optional<X509Certificate> x509CertificateOptional = Optional.of(
                    Objects.requireNonNull(signerCertificate, "Signer Certificate could not be null"));
            checkCertificateValidity(x509CertificateOptional);
        } catch (Exception e) {

                LOGGER.error(  "checkCertificateStatus : ", e );

            throw new DSSException(e);
        }
    }


    /**
     * A visible signature is added only when the request carries visualisation parameters and its
     * signature type's text contains PAdES. Image and font read errors become
     * SignatureVisualisationException; an IllegalArgumentException whose message names a missing
     * glyph becomes UnknownGlyphInFontException, and any other IllegalArgumentException passes
     * through unchanged.
     */
    private void setSignatureOptions(PAdESSignatureParameters padesParameters, SignatureGenerationRequest signatureGenerationRequest, X509Certificate signerCertificate) {
        if (signatureGenerationRequest.getPdfSignatureVisualisationParameters() != null && signatureGenerationRequest.getSignatureType().toString().contains("PAdES")) {
            try {
                padesParameters.setImageParameters(getSignatureImageParameters(signatureGenerationRequest, signerCertificate));
                setPdVisibleSigProperties(padesParameters, signatureGenerationRequest);
            } catch (IOException ex) {
                throw new SignatureVisualisationException(ex);
            } catch (IllegalArgumentException ex) {
                throw isUnknownGlyphError(ex) ? new UnknownGlyphInFontException(ex) : ex;
            }
        }
    }

    /**
     * Copies the signer name, location and reason from the visualisation parameters into the PAdES
     * parameters.
     */
    private void setPdVisibleSigProperties(PAdESSignatureParameters padesParameters, SignatureGenerationRequest signatureGenerationRequest) {
        PDFSignatureVisualisationParameters parameters = signatureGenerationRequest.getPdfSignatureVisualisationParameters();
        padesParameters.setSignerName(parameters.getSignerName());
        padesParameters.setLocation(parameters.getSignerLocation());
        padesParameters.setReason(parameters.getSignatureReason());
    }

    /**
     * Either the helper renders one image with the signature text in it, or the request's raw
     * image is used and any text lines are drawn by DSS beside it. In both cases the bytes must be
     * readable by ImageIO.
     */
    private SignatureImageParameters getSignatureImageParameters(SignatureGenerationRequest signatureGenerationRequest, X509Certificate signerCertificate) throws IOException {
        SignatureImageParameters visibleSig = new SignatureImageParameters();
        PDFSignatureVisualisationParameters parameters = signatureGenerationRequest.getPdfSignatureVisualisationParameters();
        byte[] signatureImage;

        // A signature text takes precedence: the text lines are then not used at all.
        if (StringUtils.hasText(parameters.getSignatureText())) {
            signatureImage = IOUtils.toByteArray(signatureImageHelper.getSignatureImageWithText(parameters, signerCertificate));
        } else {
            signatureImage = parameters.getSignatureImageContent();

            if (CollectionUtils.isNotEmpty(parameters.getLines())) {
                // DSS draws one text block beside the image: the lines one under the other, in the first line's font
                PDFSignatureTextLineParameters firstLine = parameters.getLines().get(0);
                SignatureImageTextParameters lines = new SignatureImageTextParameters();
                // Each line's content goes through SignatureTextVariableHelper with the signer
                // certificate, then the results are joined by newlines, e.g. two lines yielding A
                // and B give A, a newline, B.
                lines.setText(parameters.getLines().stream().map(
                        line -> SignatureTextVariableHelper.buildSignatureText(
                                Optional.ofNullable(line.getTextLineContent()),
                                Optional.ofNullable(signerCertificate)
                        )
                ).collect(Collectors.joining("\n")));
                // The font is resolved after the text is built because getDssFont encodes that
                // text to fail early on a missing glyph; without a font on the first line, the
                // text parameters keep their own default font.
                if (Objects.nonNull(firstLine.getTextLineFont())) {
                    lines.setFont(getDssFont(firstLine.getTextLineFont(), lines.getText()));
                }
                // The size is set on whichever font the text parameters now hold, the first line's
                // or the default.
                if (Objects.nonNull(firstLine.getTextLineFontSize())) {
                    lines.getFont().setSize(firstLine.getTextLineFontSize());
                }
                // The first line's color is an int read as 0xRRGGBB with full opacity, e.g.
                // 0xFF0000 gives red.
                lines.setTextColor(new Color(firstLine.getTextLineColor()));
                lines.setSignerTextPosition(SignerTextPosition.RIGHT);
                visibleSig.setTextParameters(lines);
            }
        }

        // ImageIO.read returns null when no installed reader handles the bytes; that case becomes
        // an IOException so setSignatureOptions reports it as a visualisation error.
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(signatureImage));
        if (image == null) {
            throw new IOException("The signature image is not a readable image");
        }
        visibleSig.setImage(new InMemoryDocument(signatureImage));

        // the rectangle of the image's size, its lower left corner at (posX, posY) from the page's lower left corner
        SignatureFieldParameters field = new SignatureFieldParameters();
        field.setPage(parameters.getSignaturePage());
        field.setOriginX(parameters.getSignaturePosX());
        field.setOriginY(parameters.getSignaturePosY());
        // Without a text block the field takes the image's pixel size as points, e.g. a 200 by 80
        // pixel image gives a 200 by 80 point field at (posX, posY).
        if (visibleSig.getTextParameters() == null) {
            field.setWidth(image.getWidth());
            field.setHeight(image.getHeight());
        } else {
            // DSS sizes the field: the image at 72 dpi (a pixel a point, as above) plus the text block to its right
            visibleSig.setDpi(72);
        }
        field.setFieldId(parameters.getSignatureFieldName());
        visibleSig.setAlignmentVertical(VisualSignatureAlignmentVertical.BOTTOM);
        visibleSig.setFieldParameters(field);
        return visibleSig;
    }

    /**
     * The standard fonts are drawn as PDF text in PDFBox's standard 14 fonts, the archived ones are embedded from
     * their font file. The text is encoded up front, so that a glyph the font lacks fails here.
     */
    private DSSFont getDssFont(PDFFont pdfFont, String text) throws IOException {
        if (pdfFont.getPDType1Font() != null) {
            encode(pdfFont.getPDType1Font(), text);
            return new PdfBoxNativeFont(pdfFont.getPDType1Font());
        }
        // The font file is loaded into a short-lived PDDocument only to test encoding, and
        // try-with-resources closes it; DSS gets the file itself through a FileDocument.
        try (PDDocument document = new PDDocument()) {
            encode(PDType0Font.load(document, new File(pdfFont.getFontFile())), text);
        }
        return new DSSFileFont(new FileDocument(pdfFont.getFontFile()));
    }

    private void encode(PDFont font, String text) throws IOException {
        // Splits on newlines so each line is encoded alone, as the joined text carries newlines
        // between lines; PDFBox's encode throws IllegalArgumentException for a character the font
        // has no glyph for, which isUnknownGlyphError then recognises.
        for (String line : text.split("\n")) {
            font.encode(line);
        }
    }

    /**
     * Only a PAdESService gets the factory; other services are left as they are.
     */
    private void setPdfObjFactory(DocumentSignatureService service) {
        if (service instanceof PAdESService) {
            // the native drawer writes the visible signature's text as PDF text in the PDFBox fonts
            ((PAdESService) service).setPdfObjFactory(new PdfBoxNativeObjectFactory());
        }
    }

    /**
     * Signs a precomputed digest, which carries its own algorithm, with the token's first key; no
     * service or parameters are involved.
     */
    public SignatureValue signDigest(SignatureTokenConnection signatureTokenConnection, Digest digest) {
        DSSPrivateKeyEntry dssPrivateKeyEntry = getDssPrivateKeyEntry(signatureTokenConnection);
        return signatureTokenConnection.signDigest(digest, dssPrivateKeyEntry);
    }

    /**
     * Recognises PDFBox's missing-glyph errors by message text, matching either "No glyph for" or
     * "is not available in the font"; a null exception or message counts as no match.
     */
    private boolean isUnknownGlyphError(Exception ex) {
        return Objects.nonNull(ex) && Objects.nonNull(ex.getMessage()) && (ex.getMessage().contains("No glyph for") || ex.getMessage().contains("is not available in the font"));
    }
}
