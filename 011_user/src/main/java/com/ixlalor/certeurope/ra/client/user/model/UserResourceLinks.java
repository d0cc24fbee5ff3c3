package com.ixlalor.certeurope.ra.client.user.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

/**
 * Model of the list of URI supported by link Relation (rel).
 */
public class UserResourceLinks {

    @JsonProperty("@otpRequest")
    private String otpRequestUri;

    @JsonProperty("@authorize")
    private String authorizeUri;

    @JsonProperty("@token")
    private String userTokenUri;

    @JsonProperty("@tokenRequests")
    private String tokenRequestsUri;

    @JsonProperty("@documents")
    private String documentsUri;

    /**
     * @return the authorizeUri
     */
    public String getAuthorizeUri() {
        return authorizeUri;
    }

    /**
     * @param authorizeUri
     *            the authorizeUri to set
     */
    public void setAuthorizeUri(String authorizeUri) {
        this.authorizeUri = authorizeUri;
    }

    /**
     * @return the otpRequestUri
     */
    public String getOtpRequestUri() {
        return otpRequestUri;
    }

    /**
     * @param otpRequestUri
     *            the otpRequestUri to set
     */
    public void setOtpRequestUri(String otpRequestUri) {
        this.otpRequestUri = otpRequestUri;
    }

    /**
     * @return the userTokenUri
     */
    public String getUserTokenUri() {
        return userTokenUri;
    }

    /**
     * @param userTokenUri
     *            the userTokenUri to set
     */
    public void setUserTokenUri(String userTokenUri) {
        this.userTokenUri = userTokenUri;
    }

    /**
     * @return the tokenRequestsUri
     */
    public String getTokenRequestsUri() {
        return tokenRequestsUri;
    }

    /**
     * @param tokenRequestsUri
     *            the tokenRequestsUri to set
     */
    public void setTokenRequestsUri(String tokenRequestsUri) {
        this.tokenRequestsUri = tokenRequestsUri;
    }

    /**
     * @return the documentsUri
     */
    public String getDocumentsUri() {
        return documentsUri;
    }

    /**
     * @param documentsUri
     *            the documentsUri to set
     */
    public void setDocumentsUri(String documentsUri) {
        this.documentsUri = documentsUri;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("authorizeUri", authorizeUri).add("documentsUri", documentsUri)
                .add("otpRequestUri", otpRequestUri).add("tokenRequestsUri", tokenRequestsUri)
                .add("userTokenUri", userTokenUri).toString();
    }
}
