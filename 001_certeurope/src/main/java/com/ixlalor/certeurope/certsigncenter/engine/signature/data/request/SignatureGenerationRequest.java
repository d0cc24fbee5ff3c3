package com.ixlalor.certeurope.certsigncenter.engine.signature.data.request;

import com.ixlalor.certeurope.certsigncenter.engine.signature.data.enumeration.DocumentType;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.enumeration.SignaturePackagingType;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.enumeration.SignatureType;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.BaselineParameters;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.Document;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.PDFSignatureVisualisationParameters;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.TrustStoreParameters;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.signer.SignerTokenParameter;
import com.ixlalor.certeurope.certsigncenter.engine.signature.timestamp.param.TimeStampParameters;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Set;

/**
 * The class implements {@link com.ixlalor.certeurope.certsigncenter.engine.signature.data.request.SignatureGenerationRequest} containing required data to create a signature.
 */
public class SignatureGenerationRequest extends BaseSignatureRequest{

    /**
     * The document to sign
     */
    private Document documentToSign;

    /**
     * The type of the document.
     */
    private DocumentType documentType;

    /**
     * Type of signature to generate.
     */
    private SignatureType signatureType;

    /**
     * The packaging mechanism used to wrap the signature.
     */
    private SignaturePackagingType signaturePackagingType;

    /**
     * The algorithm to use to hash the document.
     */
    private String digestAlgorithmName;

    /**
     * The signer token parameter.
     */
    private SignerTokenParameter signerTokenParameter;

    /**
     * The baseline profile orientation for the signature to create.
     */
    private BaselineParameters baselineParameters;

    /**
     * The set of TimeStamp servers.
     */
    private Set<TimeStampParameters> timeStampParameters;

    /**
     * The set of signer's certificate chain.
     */
    private X509Certificate[] certificateChain;

    /**
     * The visualisation of PDF document
     */
    private PDFSignatureVisualisationParameters pdfSignatureVisualisationParameters;

    /**
     * The signing date of the signature
     */
    private Date signingDate;

    /**
     * This class creates a new instance of {@link SignatureGenerationRequest}
     * which is a private constructor as it manage by the builder pattern mechanisms.
     * @param builder the builder holding the values
     */
    private SignatureGenerationRequest(Builder builder) {
        this.documentToSign = builder.documentToSign;
        this.documentType = builder.documentType;
        this.setTrustStoreParameters(builder.trustStoreParameters);
        this.setX509CRLs(builder.x509CRLs);
        this.signatureType = builder.signatureType;
        this.signaturePackagingType = builder.signaturePackagingType;
        this.digestAlgorithmName = builder.digestAlgorithmName;
        this.signerTokenParameter = builder.signerTokenParameter;
        this.baselineParameters = builder.baselineParameters;
        this.timeStampParameters = builder.timeStampParameters;
        this.certificateChain = builder.certificateChain;
        this.signingDate = builder.signingDate;
        this.pdfSignatureVisualisationParameters = builder.pdfSignatureVisualisationParameters;
        this.setFailOnInvalidTimestamp(builder.failOnInvalidTimestamp);
        this.setCheckSignatureValidation(builder.signatureValidation);
    }

    /**
     * Creates builder to build {@link SignatureGenerationRequest}.
     * @return created builder
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Creates a builder to build {@link SignatureGenerationRequest}
     * initialized with the values of an existing signature generation request.
     *
     * @param copy the existing signature generation request to copy
     *
     * @return the builder, initialized with the values of the copied request
     */
    public static Builder newBuilder(SignatureGenerationRequest copy) {
        Builder builder = new Builder();
        builder.documentToSign = copy.documentToSign;
        builder.documentType = copy.documentType;
        builder.trustStoreParameters = copy.trustStoreParameters;
        builder.x509CRLs = copy.x509CRLs;
        builder.signatureType = copy.signatureType;
        builder.signaturePackagingType = copy.signaturePackagingType;
        builder.digestAlgorithmName = copy.digestAlgorithmName;
        builder.signerTokenParameter = copy.signerTokenParameter;
        builder.baselineParameters = copy.baselineParameters;
        builder.timeStampParameters = copy.timeStampParameters;
        builder.certificateChain = copy.certificateChain;
        builder.pdfSignatureVisualisationParameters = copy.pdfSignatureVisualisationParameters;
        builder.signingDate = copy.signingDate;
        builder.failOnInvalidTimestamp = copy.failOnInvalidTimestamp;
        builder.signatureValidation = copy.checkSignatureValidation;
        return builder;
    }

    /**
     * Builder to construct {@link SignatureGenerationRequest} instances.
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
        private Set<TimeStampParameters> timeStampParameters;
        private Set<X509CRL> x509CRLs;
        private X509Certificate[] certificateChain;
        private PDFSignatureVisualisationParameters pdfSignatureVisualisationParameters;
        private Date signingDate;
        private boolean failOnInvalidTimestamp;
        private boolean signatureValidation;

        private Builder() {
        }

        /**
         * Sets the {@link Builder#documentToSign} and returns a reference to this builder so that the
         * methods can be chained together.
         * @param documentToSign the custom {@link Builder#documentToSign}
         * to set
         * @return a reference to this builder
         */
        public Builder documentToSign(Document documentToSign) {
            this.documentToSign = documentToSign;
            return this;
        }

        /**
         * Sets the {@link Builder#documentType} and returns a reference to this builder so that the
         * methods can be chained together.
         * @param documentType the custom {@link Builder#documentType} to set
         * @return a reference to this builder
         */
        public Builder documentType(DocumentType documentType) {
            this.documentType = documentType;
            return this;
        }

        /**
         * Sets the {@link Builder#trustStoreParameters} and returns a reference to this builder so that the
         * methods can be chained together.
         * @param trustStoreParameters the custom {@link Builder#trustStoreParameters} to set
         * @return a reference to this builder
         */
        public Builder trustStoreParameters(TrustStoreParameters trustStoreParameters) {
            this.trustStoreParameters = trustStoreParameters;
            return this;
        }

        /**
         * Sets the {@link Builder#signatureType} and returns a reference to this builder so that the
         * methods can be chained together.
         * @param signatureType the custom {@link Builder#signatureType} to set
         * @return a reference to this builder
         */
        public Builder signatureType(SignatureType signatureType) {
            this.signatureType = signatureType;
            return this;
        }

        /**
         * Sets the {@link Builder#signaturePackagingType} and returns a reference to this builder so that the
         * methods can be chained together.
         * @param signaturePackagingType the custom {@link Builder#signaturePackagingType} to set
         * @return a reference to this builder
         */
        public Builder signaturePackagingType(SignaturePackagingType signaturePackagingType) {
            this.signaturePackagingType = signaturePackagingType;
            return this;
        }

        /**
         * Sets the {@link Builder#digestAlgorithmName} and returns a reference to this builder so that the
         * methods can be chained together.
         * @param digestAlgorithmName the custom {@link Builder#digestAlgorithmName} to set
         * @return a reference to this builder
         */
        public Builder digestAlgorithmName(String digestAlgorithmName) {
            this.digestAlgorithmName = digestAlgorithmName;
            return this;
        }

        /**
         * Sets the {@link Builder#signerTokenParameter} and returns a reference to this builder so that the
         * methods can be chained together.
         * @param signerTokenParameter the custom {@link Builder#signerTokenParameter} to set
         * @return a reference to this builder
         */
        public Builder signerTokenParameter(SignerTokenParameter signerTokenParameter) {
            this.signerTokenParameter = signerTokenParameter;
            return this;
        }

        /**
         * Sets the {@link Builder#baselineParameters} and returns a reference to this builder so that the
         * methods can be chained together.
         * @param baselineParameters the custom {@link Builder#baselineParameters} to set
         * @return a reference to this builder
         */
        public Builder baselineParameters(BaselineParameters baselineParameters) {
            this.baselineParameters = baselineParameters;
            return this;
        }

        /**
         * Sets the {@link Builder#timeStampParameters} and returns a reference to this builder so that the
         * methods can be chained together.
         * @param timeStampParameters the custom {@link Builder#timeStampParameters} to set
         * @return a reference to this builder
         */
        public Builder timeStampServerUrlService(Set<TimeStampParameters> timeStampParameters) {
            this.timeStampParameters = timeStampParameters;
            return this;
        }

        /**
         * Sets the {@link Builder#x509CRLs} and returns a reference to this builder so that the
         * methods can be chained together.
         * @param x509CRLs the custom {@link Builder#x509CRLs} to set
         * @return a reference to this builder
         */
        public Builder x509CRLs(Set<X509CRL> x509CRLs) {
            this.x509CRLs = x509CRLs;
            return this;
        }

        /**
         * Sets the {@link Builder#certificateChain} and returns a reference to this builder so that the
         * methods can be chained together.
         * @param certificateChain the custom {@link Builder#certificateChain} to set
         * @return a reference to this builder
         */
        public Builder certificateChain(X509Certificate[] certificateChain) {
            this.certificateChain = certificateChain;
            return this;
        }

        /**
         * Sets the {@link Builder#pdfSignatureVisualisationParameters} and returns a reference to this builder so that the
         * methods can be chained together.
         * @param pdfSignatureVisualisationParameters the custom {@link Builder#pdfSignatureVisualisationParameters} to set
         * @return a reference to this builder
         */
        public Builder pdfSignatureVisualisationParameters(PDFSignatureVisualisationParameters pdfSignatureVisualisationParameters) {
            this.pdfSignatureVisualisationParameters = pdfSignatureVisualisationParameters;
            return this;
        }

        /**
         * Sets the {@link Builder#signingDate} and returns a reference to this builder so that the
         * methods can be chained together.
         * @param signingDate the custom {@link Builder#signingDate} to set
         * @return a reference to this builder
         */
        public Builder signingDate(Date signingDate) {
            this.signingDate = signingDate;
            return this;
        }

        /**
         * Sets the {@link Builder#failOnInvalidTimestamp} and returns a reference to this builder so that the
         * methods can be chained together.
         * @param failOnInvalidTimestamp the custom {@link Builder#failOnInvalidTimestamp} to set
         * @return a reference to this builder
         */
        public Builder failOnInvalidTimestamp(boolean failOnInvalidTimestamp) {
            this.failOnInvalidTimestamp = failOnInvalidTimestamp;
            return this;
        }

        /**
         * Sets the {@link Builder#signatureValidation} and returns a reference to this builder so that the
         * methods can be chained together.
         * @param signatureValidation the custom {@link Builder#signatureValidation} to set
         * @return a reference to this builder
         */
        public Builder signatureValidation(boolean signatureValidation) {
            this.signatureValidation = signatureValidation;
            return this;
        }

        /**
         * Returns the newly created {@code SignatureGenerationRequest} instance containing
         * the values from builder.
         * @return a built signature generation request
         */
        public SignatureGenerationRequest build() {
            return new SignatureGenerationRequest(this);
        }
    }

    /**
     * Returns {@link Document}
     * @return the document to sign.
     */
    public Document getDocumentToSign() {
        return documentToSign;
    }

    /**
     * Returns document type
     * @return the document type
     */
    public DocumentType getDocumentType() {
        return documentType;
    }

    /**
     * Returns  {@link SignatureType}
     * @return Type of signature to generate.
     */
    public SignatureType getSignatureType() {
        return signatureType;
    }

    /**
     * Returns  {@link SignaturePackagingType}
     * @return the packaging mechanism used to wrap the signature.
     */
    public SignaturePackagingType getSignaturePackagingType() {
        return signaturePackagingType;
    }

    /**
     * Returns algorithm name
     * @return the algorithm to use to hash the document.
     */
    public String getDigestAlgorithmName() {
        return digestAlgorithmName;
    }

    /**
     * Returns  {@link SignerTokenParameter}
     * @return the signer token parameter.
     */
    public SignerTokenParameter getSignerTokenParameter() {
        return signerTokenParameter;
    }

    /**
     * Returns  {@link BaselineParameters}
     * @return the baseline profile orientation for the signature to create.
     */
    public BaselineParameters getBaselineParameters() {
        return baselineParameters;
    }

    /**
     * Returns {@link TimeStampParameters}
     * @return the timeStampServer.
     */
    public Set<TimeStampParameters> getTimeStampParameters() {
        return timeStampParameters;
    }

    /**
     * Returns  {@link X509Certificate[]}
     * @return the signer certificate chain
     */
    public X509Certificate[] getCertificateChain() {
        return certificateChain;
    }

    /**
     * Returns  {@link PDFSignatureVisualisationParameters}
     * @return the visualisation parameters of the PDF signature
     */
    public PDFSignatureVisualisationParameters getPdfSignatureVisualisationParameters() {
        return pdfSignatureVisualisationParameters;
    }

    /**
     * Returns  {@link Date}
     * @return the signing date to apply to signature
     */
    public Date getSigningDate() {
        return signingDate;
    }

}
