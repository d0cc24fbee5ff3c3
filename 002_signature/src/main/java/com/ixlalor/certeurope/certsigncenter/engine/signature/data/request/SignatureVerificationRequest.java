/*
 * Describes a signature verification job: the signature document, optional detached contents, an
 * optional policy file, and the inherited trust store and CRLs. The Builder collects these and
 * filters its inputs, dropping null detached contents and policy files that are null or not
 * regular files without raising an error. build() hands the builder to the private constructor,
 * which copies the detached content list so the request keeps its own list. newBuilder(copy) seeds
 * a builder with a fresh copy of that list.
 */
package com.ixlalor.certeurope.certsigncenter.engine.signature.data.request;

import com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.Document;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.TrustStoreParameters;

import java.io.File;
import java.security.cert.X509CRL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class SignatureVerificationRequest extends BaseSignatureRequest {

    private Document signatureToVerify;
    private List<Document> detachedContents;
    private File policyFile;

    private SignatureVerificationRequest(final Builder builder) {
        signatureToVerify = builder.signatureToVerify;
        policyFile = builder.policyFile;
        this.trustStoreParameters = builder.trustStoreParameters;
        this.setX509CRLs(builder.x509CRLs);
        // Copying here means later detachedContent calls on the same builder do not change an
        // already built request; the field stays null when no content was added.
        if (null != builder.detachedContents) {
            this.detachedContents = new ArrayList<Document>(builder.detachedContents);
        }
    }

    public Document getDocumentToVerify() {
        return signatureToVerify;
    }

    public File getPolicyFile() {
        return policyFile;
    }

    /**
     * Null when no detached content was added; otherwise the request's own list, which callers can
     * still modify.
     */
    public List<Document> getDetachedContents() {
        return detachedContents;
    }

    /**
     * @return {@link com.ixlalor.certeurope.certsigncenter.engine.signature.data.request.SignatureVerificationRequest.Builder}
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * @param copy a {@link SignatureVerificationRequest} instance
     * @return {@link com.ixlalor.certeurope.certsigncenter.engine.signature.data.request.SignatureVerificationRequest.Builder}
     */
    public static Builder newBuilder(final SignatureVerificationRequest copy) {
        final Builder builder = new Builder();
        builder.trustStoreParameters = copy.trustStoreParameters;
        builder.x509CRLs = copy.x509CRLs;
        builder.signatureToVerify = copy.signatureToVerify;
        // A fresh list, so adding contents to the new builder leaves the source request's list
        // untouched; the Document objects themselves are shared.
        if (null != copy.detachedContents) {
            builder.detachedContents = new ArrayList<Document>(copy.detachedContents);
        }
        builder.policyFile = copy.policyFile;
        return builder;
    }

    public static final class Builder {
        private Document signatureToVerify;
        private TrustStoreParameters trustStoreParameters;
        private Set<X509CRL> x509CRLs;
        private List<Document> detachedContents;
        private File policyFile;

        private Builder() {
        }

        public Builder signatureToVerify(final Document documentToVerify) {
            this.signatureToVerify = documentToVerify;
            return this;
        }

        public Builder trustStoreParameters(final TrustStoreParameters trustStoreParameters) {
            this.trustStoreParameters = trustStoreParameters;
            return this;
        }

        public Builder x509CRLs(final Set<X509CRL> x509CRLs) {
            this.x509CRLs = x509CRLs;
            return this;
        }

        public Builder policyFile(final File policyFile) {
            // A null or non-file argument is ignored and leaves any earlier policy file in place,
            // so callers get no signal that the file was rejected.
            if (null == policyFile) {
                return this;
            }

            // isFile is false for a missing path or a directory; for example, a path that does not
            // exist yet is skipped.
            if (!policyFile.isFile()) {
                return this;
            }

            this.policyFile = policyFile;
            return this;
        }

        public Builder detachedContent(final Document detachedContent) {
            if (null == detachedContent) {
                return this;
            }

            // The list is created lazily on the first non-null content, so a builder with no
            // contents yields a request whose detached contents are null, not an empty list.
            if (null == this.detachedContents) {
                this.detachedContents = new ArrayList<Document>();
            }
            this.detachedContents.add(detachedContent);
            return this;
        }

        /**
         * @return {@link com.ixlalor.certeurope.certsigncenter.engine.signature.data.request.SignatureVerificationRequest}
         */
        public SignatureVerificationRequest build() {
            return new SignatureVerificationRequest(this);
        }
    }
}
