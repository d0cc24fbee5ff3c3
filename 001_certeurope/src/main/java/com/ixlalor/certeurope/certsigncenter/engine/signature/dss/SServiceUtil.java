package com.ixlalor.certeurope.certsigncenter.engine.signature.dss;

import com.ixlalor.certeurope.certsigncenter.engine.signature.data.enumeration.SignaturePackagingType;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.enumeration.SignatureType;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.BaselineParameters;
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
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.DSSException;
import eu.europa.esig.dss.model.Digest;
import eu.europa.esig.dss.model.Policy;
import eu.europa.esig.dss.model.SignatureValue;
import eu.europa.esig.dss.model.TimestampParameters;
import eu.europa.esig.dss.model.ToBeSigned;
import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.pades.PAdESSignatureParameters;
import eu.europa.esig.dss.pades.PAdESTimestampParameters;
import eu.europa.esig.dss.signature.DocumentSignatureService;
import eu.europa.esig.dss.spi.x509.tsp.TSPSource;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.SignatureTokenConnection;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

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
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class SServiceUtil {

    private final SignatureImageHelper signatureImageHelper;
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

        setTSPSource(service, signatureGenerationRequest);

        getSignatureParameters(parameters, signatureGenerationRequest, signatureTokenConnection);

        checkCertificateStatus(parameters.getSigningCertificate().getCertificate());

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

        setTSPSource(service, signatureGenerationRequest);

        getSignatureParameters(parameters, signatureGenerationRequest, signatureTokenConnection);

        SignatureValue signatureValue = getSignatureValue(
                signatureTokenConnection,
                signatureGenerationRequest,
                service,
                documentToSign,
                parameters);

        return service.signDocument(documentToSign, parameters, signatureValue);
    }

    public DSSDocument getSignedDocument(SignatureValue signatureValue,
                                         DocumentSignatureService<PAdESSignatureParameters, PAdESTimestampParameters> service,
                                         SignatureGenerationRequest signatureGenerationRequest,
                                         DSSDocument documentToSign,
                                         X509Certificate signerCertificate) {

        setTSPSource(service, signatureGenerationRequest);

        PAdESSignatureParameters padesParameters = getPAdESSignatureParameters(signatureGenerationRequest, signerCertificate);

        checkCertificateStatus(padesParameters.getSigningCertificate().getCertificate());

        return service.signDocument(documentToSign, padesParameters, signatureValue);
    }

    public ToBeSigned getDataToSign(DocumentSignatureService<PAdESSignatureParameters, PAdESTimestampParameters> service,
                                    SignatureGenerationRequest signatureGenerationRequest,
                                    DSSDocument documentToSign,
                                    X509Certificate signerCertificate) {

        setTSPSource(service, signatureGenerationRequest);

        PAdESSignatureParameters padesParameters = getPAdESSignatureParameters(
                signatureGenerationRequest,
                signerCertificate
        );
        checkCertificateStatus(padesParameters.getSigningCertificate().getCertificate());
        return service.getDataToSign(documentToSign, padesParameters);
    }

    public SignatureValue signOperation(SignatureTokenConnection signatureTokenConnection,
                                        ToBeSigned dataToSign,
                                        DigestAlgorithm digestAlgorithm) {
        DSSPrivateKeyEntry dssPrivateKeyEntry = getDssPrivateKeyEntry(signatureTokenConnection);
        return signatureTokenConnection.sign(dataToSign, digestAlgorithm, dssPrivateKeyEntry);
    }

    private PAdESSignatureParameters getPAdESSignatureParameters(SignatureGenerationRequest signatureGenerationRequest,
                                                                 X509Certificate signerCertificate) {


        PAdESSignatureParameters parameters = new PAdESSignatureParameters();
        parameters.setSignatureLevel(getEuropaDssSignatureLevel(signatureGenerationRequest.getSignatureType()));
        parameters.setSignaturePackaging(getSignaturePackaging(signatureGenerationRequest.getSignaturePackagingType()));
        parameters.setDigestAlgorithm(DigestAlgorithm.forName(signatureGenerationRequest.getDigestAlgorithmName()));
        parameters.setCertificateChain(Arrays.stream(signatureGenerationRequest.getCertificateChain()).map(CertificateToken::new).collect(Collectors.toList()));
        parameters.setSigningCertificate(new CertificateToken(signerCertificate));
        parameters.bLevel().setSigningDate(signatureGenerationRequest.getSigningDate());
        if (signatureGenerationRequest.getSignatureType().name().endsWith("LTA")) {
            parameters.bLevel().setTrustAnchorBPPolicy(false);
        }

        parameters.setContentSize(18944);

        parameters.setSignatureOptions(getSignatureOptions(signatureGenerationRequest, signerCertificate));
        return parameters;

    }

    private SignaturePackaging getSignaturePackaging(SignaturePackagingType signaturePackagingType) {
        if(signaturePackagingType == null) {
            return null;
        }

        return SignaturePackaging.valueOf(signaturePackagingType.name());
    }

    private void setTSPSource(DocumentSignatureService service, SignatureGenerationRequest signatureGenerationRequest) {
        if (signatureGenerationRequest.getTimeStampParameters() != null) {
            TSPSource tspSource = tspSourceFactory.create(signatureGenerationRequest.getTimeStampParameters());
            service.setTspSource(tspSource);
        }
    }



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
                checkSignatureTypeCompatibility(signatureGenerationRequest.getSignatureType());
                return getSignatureValueFromReferenceDocument(
                        signatureTokenConnection,
                        documentToSign,
                        parameters
                );
            default:
                throw new DSSException("unknown document type");
        }
    }


    private void getSignatureParameters(AbstractSignatureParameters parameters, SignatureGenerationRequest signatureGenerationRequest,
                                        SignatureTokenConnection signatureTokenConnection) {
        DSSPrivateKeyEntry dssPrivateKeyEntry = getDssPrivateKeyEntry(signatureTokenConnection);
        parameters.setSignatureLevel(getEuropaDssSignatureLevel(signatureGenerationRequest.getSignatureType()));
        parameters.setSignaturePackaging(getSignaturePackaging(signatureGenerationRequest.getSignaturePackagingType()));
        parameters.setDigestAlgorithm(DigestAlgorithm.forName(signatureGenerationRequest.getDigestAlgorithmName()));
        parameters.setCertificateChain(getCertificateChain(signatureGenerationRequest, dssPrivateKeyEntry));
        parameters.setSigningCertificate(dssPrivateKeyEntry.getCertificate());

        parameters.bLevel().setSignaturePolicy(mapSignaturePolicy(signatureGenerationRequest.getBaselineParameters()));
        if (signatureGenerationRequest.getSignatureType().name().endsWith("LTA")) {
            parameters.bLevel().setTrustAnchorBPPolicy(false);
        }

        if (parameters instanceof PAdESSignatureParameters) {
            // Set the fixed signature size.
            ((PAdESSignatureParameters) parameters).setContentSize(18944);

            ((PAdESSignatureParameters) parameters).setSignatureOptions(getSignatureOptions(signatureGenerationRequest, dssPrivateKeyEntry.getCertificate().getCertificate()));
        }
    }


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

    private void checkCertificateValidity(Optional<X509Certificate> signerCertificate) throws CertificateNotYetValidException, CertificateExpiredException {
            signerCertificate.get().checkValidity();
    }

    private List<CertificateToken> getCertificateChain(SignatureGenerationRequest signatureGenerationRequest, DSSPrivateKeyEntry dssPrivateKeyEntry) {
        List<CertificateToken> certificateChain = new ArrayList<>(Arrays.asList(dssPrivateKeyEntry.getCertificateChain()));
        if (signatureGenerationRequest.getCertificateChain() != null) {
            certificateChain.addAll(
                    Arrays.stream(signatureGenerationRequest.getCertificateChain()).map(CertificateToken::new).collect(Collectors.toSet())
            );
        }
        return certificateChain;
    }

    private void checkSignatureTypeCompatibility(SignatureType signatureType) {
        if (signatureType != SignatureType.CAdES_BASELINE_B && signatureType != SignatureType.XAdES_BASELINE_B && signatureType != SignatureType.XAdES_BASELINE_T) {
            throw new DSSException("incompatible mode for request signature type.");
        }
    }

    private DSSPrivateKeyEntry getDssPrivateKeyEntry(SignatureTokenConnection signatureTokenConnection) {
        return (DSSPrivateKeyEntry) signatureTokenConnection.getKeys().get(0);
    }

    private SignatureLevel getEuropaDssSignatureLevel(SignatureType signatureType) {
        return SignatureLevel.valueByName(signatureType.toString());
    }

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


    private SignatureOptions getSignatureOptions(SignatureGenerationRequest signatureGenerationRequest, X509Certificate signerCertificate) {
        if (signatureGenerationRequest.getPdfSignatureVisualisationParameters() != null && signatureGenerationRequest.getSignatureType().toString().contains("PAdES")) {
            SignatureOptions options = new SignatureOptions();
            try {
                options.setVisualSignature(getPdVisibleSigProperties(signatureGenerationRequest, signerCertificate));
                options.setPage(signatureGenerationRequest.getPdfSignatureVisualisationParameters().getSignaturePage() - 1);
                return options;
            } catch (IOException ex) {
                throw new SignatureVisualisationException(ex);
            } catch (IllegalArgumentException ex) {
                throw isUnknownGlyphError(ex) ? new UnknownGlyphInFontException(ex) : ex;
            }
        }
        return null;
    }

    private PDVisibleSigProperties getPdVisibleSigProperties(SignatureGenerationRequest signatureGenerationRequest, X509Certificate signerCertificate) throws IOException {
        PDFSignatureVisualisationParameters parameters = signatureGenerationRequest.getPdfSignatureVisualisationParameters();
        PDVisibleSigProperties signatureProperties = new PDVisibleSigProperties();
        signatureProperties
                .signerName(parameters.getSignerName())
                .signerLocation(parameters.getSignerLocation())
                .signatureReason(parameters.getSignatureReason())
                .page(parameters.getSignaturePage())
                .visualSignEnabled(true)
                .setPdVisibleSignature(getPdVisibleSignDesigner(signatureGenerationRequest, signerCertificate))
                .buildSignature();
        return signatureProperties;
    }

    private PDVisibleSignDesigner getPdVisibleSignDesigner(SignatureGenerationRequest signatureGenerationRequest, X509Certificate signerCertificate) throws IOException {
        PDVisibleSignDesigner visibleSig = null;
        PDFSignatureVisualisationParameters parameters = signatureGenerationRequest.getPdfSignatureVisualisationParameters();
        InputStream documentToSign = new ByteArrayInputStream(signatureGenerationRequest.getDocumentToSign().getContent());

        if (StringUtils.hasText(parameters.getSignatureText())) {
            visibleSig = new PDVisibleSignDesigner(
                    documentToSign,
                    signatureImageHelper.getSignatureImageWithText(parameters, signerCertificate),
                    parameters.getSignaturePage()
            );
        } else {
            ByteArrayInputStream signatureImageStream = new ByteArrayInputStream(parameters.getSignatureImageContent());
            visibleSig = new PDVisibleSignDesigner(
                    documentToSign,
                    signatureImageStream,
                    parameters.getSignaturePage()
            );

            if (CollectionUtils.isNotEmpty(parameters.getLines())) {
                List<PDVisibleSignTextDesigner> lines = parameters.getLines().stream().map(
                        l -> {
                            PDVisibleSignTextDesigner line = new PDVisibleSignTextDesigner();
                            line.setText(
                                    SignatureTextVariableHelper.buildSignatureText(
                                            Optional.ofNullable(l.getTextLineContent()),
                                            Optional.ofNullable(signerCertificate)
                                    )
                            );
                            if (Objects.nonNull(l.getTextLineFont())) {
                                line.setTextFont(l.getTextLineFont().getPDFLocalFont());
                                line.setType1Font(l.getTextLineFont().getPDType1Font());
                            }
                            line.setTextFontColor(new ColorUIResource(l.getTextLineColor()));
                            line.setTextFontSize(l.getTextLineFontSize());
                            line.setTextXAxis(l.getTextLinePosX());
                            line.setTextYAxis(l.getTextLinePosY());

                            return line;
                        }
                ).collect(Collectors.toList());
                visibleSig.lines(lines);
            }
        }

        float[] formatterRectangleParams = {visibleSig.getWidth(), visibleSig.getHeight(), 0F, 0F};

        return visibleSig
                .formatterRectangleParams(formatterRectangleParams)
                .xAxis(parameters.getSignaturePosX())
                .yAxis(visibleSig.getPageHeight() - visibleSig.getHeight() - parameters.getSignaturePosY())
                .signatureFieldName(parameters.getSignatureFieldName());
    }

    public SignatureValue signDigest(SignatureTokenConnection signatureTokenConnection, Digest digest) {
        DSSPrivateKeyEntry dssPrivateKeyEntry = getDssPrivateKeyEntry(signatureTokenConnection);
        return signatureTokenConnection.signDigest(digest, dssPrivateKeyEntry);
    }

    private boolean isUnknownGlyphError(Exception ex) {
        return Objects.nonNull(ex) && Objects.nonNull(ex.getMessage()) && ex.getMessage().contains("No glyph for");
    }
}
