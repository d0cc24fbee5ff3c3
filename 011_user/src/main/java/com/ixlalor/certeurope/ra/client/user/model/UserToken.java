package com.ixlalor.certeurope.ra.client.user.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.ixlalor.certeurope.ra.api.common.model.EmbeddedVendorProfile;
import com.ixlalor.certeurope.ra.api.common.model.TokenStatus;
import com.ixlalor.jcore.rest.dto.BaseDTO;

/**
 * A user token, containing the uri to operate on it.
 */
public class UserToken extends BaseDTO {

    private String sn;
    private TokenStatus status;

    private String uuid;

    private ContactInfo contactInfo;

    @JsonProperty("@adminSecrets")
    private String adminSecretsUri;

    @JsonProperty("$vendorProfile")
    private EmbeddedVendorProfile embeddedVendorProfile;

    @JsonProperty("@renewable")
    private String renewableUri;

    @JsonProperty("@tokenRequest")
    private String tokenRequestUri;

    @JsonProperty("@renewTokenRequest")
    private String renewTokenRequestUri;

    /**
     * @return the adminSecretsUri
     */
    public String getAdminSecretsUri() {
        return adminSecretsUri;
    }

    /**
     * @param adminSecretsUri
     *            the adminSecretsUri to set
     */
    public void setAdminSecretsUri(String adminSecretsUri) {
        this.adminSecretsUri = adminSecretsUri;
    }

    /**
     * @return the sn
     */
    public String getSn() {
        return sn;
    }

    /**
     * @param sn
     *            the sn to set
     */
    public void setSn(String sn) {
        this.sn = sn;
    }

    /**
     * @return the status
     */
    public TokenStatus getStatus() {
        return status;
    }

    /**
     * @param status
     *            the status to set
     */
    public void setStatus(TokenStatus status) {
        this.status = status;
    }

    /**
     * @return the embeddedVendorProfile
     */
    public EmbeddedVendorProfile getEmbeddedVendorProfile() {
        return embeddedVendorProfile;
    }

    /**
     * @param embeddedVendorProfile
     *            the embeddedVendorProfile to set
     */
    public void setEmbeddedVendorProfile(EmbeddedVendorProfile embeddedVendorProfile) {
        this.embeddedVendorProfile = embeddedVendorProfile;
    }

    /**
     * @return the uuid
     */
    public String getUuid() {
        return uuid;
    }

    /**
     * @param uuid
     *            the uuid to set
     */
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * @return the contactInfo
     */
    public ContactInfo getContactInfo() {
        return contactInfo;
    }

    /**
     * @param contactInfo
     *            the contactInfo to set
     */
    public void setContactInfo(ContactInfo contactInfo) {
        this.contactInfo = contactInfo;
    }

    /**
     * @return the renewableUri
     */
    public String getRenewableUri() {
        return renewableUri;
    }

    /**
     * @param renewableUri
     *            the renewableUri to set
     */
    public void setRenewableUri(String renewableUri) {
        this.renewableUri = renewableUri;
    }

    /**
     * @return the tokenRequestUri
     */
    public String getTokenRequestUri() {
        return tokenRequestUri;
    }

    /**
     * @param tokenRequestUri
     *            the tokenRequestUri to set
     */
    public void setTokenRequestUri(String tokenRequestUri) {
        this.tokenRequestUri = tokenRequestUri;
    }

    /**
     * @return the renew request URI, derived from the tokenRequestUri
     */
    public String getRenewTokenRequestUri() {
        return tokenRequestUri + "/renew-request";
    }

    /**
     * @param renewTokenRequestUri
     *            the renewTokenRequestUri to set
     */
    public void setRenewTokenRequestUri(String renewTokenRequestUri) {
        this.renewTokenRequestUri = renewTokenRequestUri;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("sn", sn).add("status", status)
                .add("embeddedVendorProfile", embeddedVendorProfile).add("adminSecretsUri", adminSecretsUri)
                .add("renewableUri", renewableUri).add("tokenRequestUri", tokenRequestUri)
                .add("renewTokenRequestUri", renewTokenRequestUri).toString();
    }

}
