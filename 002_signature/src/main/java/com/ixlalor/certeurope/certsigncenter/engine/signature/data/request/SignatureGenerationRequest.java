/*
 * Carries everything a signature generation needs: the document and its type, the signature and
 * packaging types, the digest algorithm name, the signer token, baseline and time-stamp settings,
 * the certificate chain and PDF visual parameters, plus the inherited trust store and CRLs.
 * Instances come only from the nested Builder: callers chain setters, then build() hands the
 * builder to the private constructor, which copies each field once. newBuilder(copy) rebuilds a
 * builder from an existing request so callers can change a few values and build a new one, since
 * the request itself has no setters.
 */
package com.ixlalor.certeurope.certsigncenter.engine.signature.data.request;

import com.ixlalor.certeurope.certsigncenter.engine.signature.data.enumeration.DocumentType;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.enumeration.SignaturePackagingType;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.enumeration.SignatureType;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.BaselineParameters;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.Document;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.PDFSignatureVisualisationParameters;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.TrustStoreParameters;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.signer.SignerTokenParameter;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Set;

public class SignatureGenerationRequest extends BaseSignatureRequest {

    private Document documentToSign;
    private DocumentType documentType;
    private SignatureType signatureType;
    private SignaturePackagingType signaturePackagingType;
    /**
     * Passed through as a plain string; nothing here checks that it names a known algorithm.
     */
    private String digestAlgorithmName;
    private SignerTokenParameter signerTokenParameter;

    private BaselineParameters baselineParameters;
    /**
     * Nothing here checks that this is a well-formed URL; it stays null when no time-stamp server
     * was set.
     */
    private String timeStampServerUrlService;

    /**
     * The array reference from the builder is kept as is, so changes a caller makes to the array
     * after build() show up in this request.
     */
    private X509Certificate[] certificateChain;
    private PDFSignatureVisualisationParameters pdfSignatureVisualisationParameters;

    /**
     * No validation happens here: any field the caller never set stays null.
     */
    private SignatureGenerationRequest(final Builder builder) {
        documentToSign = builder.documentToSign;
        documentType = builder.documentType;
        // Inherited fields go through the base class setters, while the copy builder reads the
        // protected fields directly; both paths end in the same state.
        setTrustStoreParameters(builder.trustStoreParameters);
        setX509CRLs(builder.x509CRLs);
        signatureType = builder.signatureType;
        signaturePackagingType = builder.signaturePackagingType;
        digestAlgorithmName = builder.digestAlgorithmName;
        signerTokenParameter = builder.signerTokenParameter;
        baselineParameters = builder.baselineParameters;
        timeStampServerUrlService = builder.timeStampServerUrlService;
        certificateChain = builder.certificateChain;
        pdfSignatureVisualisationParameters = builder.pdfSignatureVisualisationParameters;
    }

    /**
     * @return {@link com.ixlalor.certeurope.certsigncenter.engine.signature.data.request.SignatureGenerationRequest.Builder}
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * @param copy a {@link com.ixlalor.certeurope.certsigncenter.engine.signature.data.request.SignatureGenerationRequest} instance
     * @return {@link com.ixlalor.certeurope.certsigncenter.engine.signature.data.request.SignatureGenerationRequest.Builder}
     */
    public static Builder newBuilder(final SignatureGenerationRequest copy) {
        // Every field, including the inherited trust store and CRLs, is copied by reference, so
        // the source request and the new builder share the CRL set, the certificate chain array
        // and all parameter objects.
        final Builder builder = new Builder();
        builder.documentToSign = copy.documentToSign;
        builder.documentType = copy.documentType;
        builder.trustStoreParameters = copy.trustStoreParameters;
        builder.x509CRLs = copy.x509CRLs;
        builder.signatureType = copy.signatureType;
        builder.signaturePackagingType = copy.signaturePackagingType;
        builder.digestAlgorithmName = copy.digestAlgorithmName;
        builder.signerTokenParameter = copy.signerTokenParameter;
        builder.baselineParameters = copy.baselineParameters;
        builder.timeStampServerUrlService = copy.timeStampServerUrlService;
        builder.certificateChain = copy.certificateChain;
        builder.pdfSignatureVisualisationParameters = copy.pdfSignatureVisualisationParameters;
        return builder;
    }

    /**
     * Each setter overwrites the previous value and returns this for chaining; calling one twice
     * keeps only the last value.
     */
    public static final class Builder {
        private Document documentToSign;
        private DocumentType documentType;
        private TrustStoreParameters trustStoreParameters;
        private SignatureType signatureType;
        private SignaturePackagingType signaturePackagingType;
        private String digestAlgorithmName;
        private SignerTokenParameter signerTokenParameter;

        private BaselineParameters baselineParameters;
        private String timeStampServerUrlService;
        private Set<X509CRL> x509CRLs;

        private X509Certificate[] certificateChain;
        private PDFSignatureVisualisationParameters pdfSignatureVisualisationParameters;

        private Builder() {
        }

        public Builder documentToSign(final Document documentToSign) {
            this.documentToSign = documentToSign;
            return this;
        }

        public Builder documentType(final DocumentType documentType) {
            this.documentType = documentType;
            return this;
        }

        public Builder trustStoreParameters(final TrustStoreParameters trustStoreParameters) {
            this.trustStoreParameters = trustStoreParameters;
            return this;
        }

        public Builder signatureType(final SignatureType signatureType) {
            this.signatureType = signatureType;
            return this;
        }

        public Builder signaturePackagingType(final SignaturePackagingType signaturePackagingType) {
            this.signaturePackagingType = signaturePackagingType;
            return this;
        }

        public Builder digestAlgorithmName(final String digestAlgorithmName) {
            this.digestAlgorithmName = digestAlgorithmName;
            return this;
        }

        public Builder signerTokenParameter(final SignerTokenParameter signerTokenParameter) {
            this.signerTokenParameter = signerTokenParameter;
            return this;
        }

        public Builder baselineParameters(final BaselineParameters baselineParameters) {
            this.baselineParameters = baselineParameters;
            return this;
        }

        public Builder timeStampServerUrlService(final String timeStampServerUrlService) {
            this.timeStampServerUrlService = timeStampServerUrlService;
            return this;
        }

        public Builder x509CRLs(final Set<X509CRL> x509CRLs) {
            this.x509CRLs = x509CRLs;
            return this;
        }

        /**
         * Keeps the caller's array rather than a clone.
         */
        public Builder certificateChain(final X509Certificate[] certificateChain) {
            this.certificateChain = certificateChain;
            return this;
        }

        public Builder pdfSignatureVisualisationParameters(final PDFSignatureVisualisationParameters pdfSignatureVisualisationParameters) {
            this.pdfSignatureVisualisationParameters = pdfSignatureVisualisationParameters;
            return this;
        }

        /**
         * @return {@link com.ixlalor.certeurope.certsigncenter.engine.signature.data.request.SignatureGenerationRequest}
         */
        public SignatureGenerationRequest build() {
            // Each call creates a new request from the builder's current values, so one builder
            // can produce several requests, and those requests share the same referenced objects.
            return new SignatureGenerationRequest(this);
        }
    }

    public Document getDocumentToSign() {
        return documentToSign;
    }

    public DocumentType getDocumentType() {
        return documentType;
    }

    public SignatureType getSignatureType() {
        return signatureType;
    }

    public SignaturePackagingType getSignaturePackagingType() {
        return signaturePackagingType;
    }

    public String getDigestAlgorithmName() {
        return digestAlgorithmName;
    }

    public SignerTokenParameter getSignerTokenParameter() {
        return signerTokenParameter;
    }

    public BaselineParameters getBaselineParameters() {
        return baselineParameters;
    }

    public String getTimeStampServerUrlService() {
        return timeStampServerUrlService;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public X509Certificate[] getCertificateChain() {
        return certificateChain;
    }

    public PDFSignatureVisualisationParameters getPdfSignatureVisualisationParameters() {
        return pdfSignatureVisualisationParameters;
    }
}
