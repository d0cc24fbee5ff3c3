/*
 * Holds where trusted certificates come from: either an in-memory list of X509 certificates or a
 * store file with its password, plus a type telling which. Values go in only through the Builder,
 * whose source setters also set the type, so the last such setter called decides it, and fields
 * set earlier are kept, not cleared. The built object has getters only. Copying with
 * newBuilder(copy) shares the same list, file and password references.
 */
package com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter;

import com.ixlalor.certeurope.certsigncenter.engine.signature.data.enumeration.TrustStoreType;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.List;

public class TrustStoreParameters {

    private List<X509Certificate> certificateList;
    private File trustStore;
    private String trustStorePassword;
    private TrustStoreType trustStoreType;

    /**
     * If no setter was called, every field, including the type, is null.
     */
    private TrustStoreParameters(Builder builder) {
        this.certificateList = builder.certificateList;
        this.trustStore = builder.trustStore;
        this.trustStorePassword = builder.trustStorePassword;
        this.trustStoreType = builder.trustStoreType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static Builder newBuilder(TrustStoreParameters copy) {
        Builder builder = new Builder();
        builder.certificateList = copy.certificateList;
        builder.trustStore = copy.trustStore;
        builder.trustStorePassword = copy.trustStorePassword;
        builder.trustStoreType = copy.trustStoreType;
        return builder;
    }

    public static final class Builder {
        private List<X509Certificate> certificateList;
        private File trustStore;
        private String trustStorePassword;
        private TrustStoreType trustStoreType;

        private Builder() {
        }

        public Builder certificateList(List<X509Certificate> certificateList) {
            this.certificateList = certificateList;
            this.trustStoreType = TrustStoreType.CERTIFICATE_LIST;
            return this;
        }

        public Builder trustStore(File trustStore) {
            this.trustStore = trustStore;
            // Example: certificateList(list).trustStore(file).build() keeps the list but reports
            // JKS_FILE.
            this.trustStoreType = TrustStoreType.JKS_FILE;
            return this;
        }

        public Builder trustStorePassword(String trustStorePassword) {
            this.trustStorePassword = trustStorePassword;
            // A password alone also yields JKS_FILE, with a null file.
            this.trustStoreType = TrustStoreType.JKS_FILE;
            return this;
        }

        public TrustStoreParameters build() {
            return new TrustStoreParameters(this);
        }
    }

    public List<X509Certificate> getCertificateList() {
        return certificateList;
    }

    public File getTrustStore() {
        return trustStore;
    }

    public String getTrustStorePassword() {
        return trustStorePassword;
    }

    public TrustStoreType getTrustStoreType() {
        return trustStoreType;
    }
}
