package com.ixlalor.certeurope.certsigncenter.engine.signature.data.request;

import com.ixlalor.certeurope.certsigncenter.engine.signature.data.enumeration.SignatureType;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.Document;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.TrustStoreParameters;

import java.io.File;
import java.io.InputStream;
import java.security.cert.X509CRL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The class implements {@link SignatureVerificationRequest} containing required data to verify signature.
 */
public class SignatureVerificationRequest extends BaseSignatureRequest {

    /**
     * The signature to verify
     */
    private Document signatureToVerify;

    /**
     * Detached content to use to recompute the digest value(s).
     */
    private List<Document> detachedContents;

    /**
     * Policy file to use to validate signature.
     */
    private File policyFile;

    /**
     * Policy value to use to validate signature.
     */
    private InputStream validationPolicyFile;

    /**
     * Type of signature
     */
    private SignatureType signatureType;

    /**
     * Instantiates a new verification request.
     *
     * @param builder the builder
     */
    private SignatureVerificationRequest(Builder builder) {
        this.signatureToVerify = builder.signatureToVerify;
        this.policyFile = builder.policyFile;
        this.validationPolicyFile = builder.validationPolicyFile;
        this.trustStoreParameters = builder.trustStoreParameters;
        this.setX509CRLs(builder.x509CRLs);

        if (builder.detachedContents != null) {
            this.detachedContents = new ArrayList<>(builder.detachedContents);
        }
        this.signatureType = builder.signatureType;
    }

    /**
     * Returns {@link Document}
     * @return the document to verify.
     */
    public Document getDocumentToVerify() {
        return this.signatureToVerify;
    }

    /** Returns the policy file used to validate the signature. */
    public File getPolicyFile() {
        return this.policyFile;
    }

    /** Returns the validation policy stream used to validate the signature. */
    public InputStream getValidationPolicyFile() {
        return this.validationPolicyFile;
    }

    /** Returns the list of {@link Document} */
    public List<Document> getDetachedContents() {
        return this.detachedContents;
    }

    /** Returns {@link SignatureType} */
    public SignatureType getSignatureType() {
        return this.signatureType;
    }

    /**
     * Create a builder to build {@link SignatureVerificationRequest}.
     *
     * @return the builder
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Create a builder to build {@link SignatureVerificationRequest}
     * with the value of an existing signature verification request.
     *
     * @return the builder, initialized with the input signature verification
     * @param copy
     *            the existing signature verification request to copy
     */
    public static Builder newBuilder(SignatureVerificationRequest copy) {
        Builder builder = new SignatureVerificationRequest.Builder();
        builder.trustStoreParameters = copy.trustStoreParameters;
        builder.x509CRLs = copy.x509CRLs;
        builder.signatureToVerify = copy.signatureToVerify;

        if (copy.detachedContents != null) {
            builder.detachedContents = new ArrayList<>(copy.detachedContents);
        }
        builder.policyFile = copy.policyFile;
        builder.signatureType = copy.signatureType;
        builder.validationPolicyFile = copy.validationPolicyFile;
        return builder;
    }

    /** Builder to construct {@link SignatureVerificationRequest} instances. */
    public static final class Builder {

        /** The signature to verify. */
        private Document signatureToVerify;

        /** The trust store parameters. */
        private TrustStoreParameters trustStoreParameters;

        /** The trusted CRL. */
        private Set<X509CRL> x509CRLs;

        /** The detached contents. */
        private List<Document> detachedContents;

        /** The policy file used to validate the signature. */
        private File policyFile;

        /** Type of signature to verify. */
        private SignatureType signatureType;

        /** The validation policy stream used to validate the signature. */
        private InputStream validationPolicyFile;

        /**
         * Instantiates a new builder.
         */
        private Builder() {

        }

        /**
         * Set the signatureToVerify parameter.
         *
         * @param documentToVerify
         *            the documentToVerify to set
         * @return the builder
         */
        public Builder signatureToVerify(Document documentToVerify) {
            this.signatureToVerify = documentToVerify;
            return this;
        }

        /**
         * Set the trustStoreParameters parameter.
         *
         * @param trustStoreParameters
         *            the trust store parameters to set
         * @return the builder
         */
        public Builder trustStoreParameters(final TrustStoreParameters trustStoreParameters) {
            this.trustStoreParameters = trustStoreParameters;
            return this;
        }

        /**
         * Set the x509CRLs parameter.
         *
         * @param x509CRLs
         *            the x509CRLs to set
         * @return the builder
         */
        public Builder x509CRLs(final Set<X509CRL> x509CRLs) {
            this.x509CRLs = x509CRLs;
            return this;
        }

        /**
         * Set the policy file; ignored when null or not a regular file.
         *
         * @param policyFile the policy file
         * @return the builder
         */
        public Builder policyFile(final File policyFile) {
            if (policyFile == null) {
                return this;
            }
            if (!policyFile.isFile()) {
                return this;
            }

            this.policyFile = policyFile;
            return this;
        }

        /** Sets the validation policy stream; ignored when null. */
        public Builder validationPolicyFile(InputStream validationPolicyFile) {
            if (validationPolicyFile == null) {
                return this;
            }
            this.validationPolicyFile = validationPolicyFile;
            return this;
        }

        /**
         * Add a detached content.
         *
         * @param detachedContent
         *            the detached content to add
         * @return the builder
         */
        public Builder detachedContent(final Document detachedContent) {
            if (detachedContent == null) {
                return this;
            }

            if (detachedContents == null) {
                detachedContents = new ArrayList<>();
            }

            detachedContents.add(detachedContent);
            return this;
        }

        /**
         * Set the type of signature.
         *
         * @param signatureType
         *            the type to set
         * @return the builder
         */
        public Builder signatureType(SignatureType signatureType) {
            this.signatureType = signatureType;
            return this;
        }

        /**
         * Build {@link SignatureVerificationRequest}.
         *
         * @return verification request
         */
        public SignatureVerificationRequest build() {
            return new SignatureVerificationRequest(this);
        }
    }
}
