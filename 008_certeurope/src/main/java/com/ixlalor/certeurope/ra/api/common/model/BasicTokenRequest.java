/*
 * Transfer object that pairs a request id and status with the holder and company data. Every field
 * can be changed through a plain setter and is null until set.
 */
package com.ixlalor.certeurope.ra.api.common.model;

import com.ixlalor.jcore.rest.dto.BaseDTO;

/**
 * A token request: the holder and the company for which the token was (or is to be) issued.
 */
public class BasicTokenRequest extends BaseDTO {

    private String id;
    private TokenRequestStatus status;
    /**
     * HolderInfo and CompanyInfo are stored and returned by reference, so changes made through a
     * returned object show in this request.
     */
    private HolderInfo holderInfo;
    private CompanyInfo companyInfo;

    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public TokenRequestStatus getStatus() {
        return status;
    }

    public void setStatus(final TokenRequestStatus status) {
        this.status = status;
    }

    public HolderInfo getHolderInfo() {
        return holderInfo;
    }

    public void setHolderInfo(final HolderInfo holderInfo) {
        this.holderInfo = holderInfo;
    }

    public CompanyInfo getCompanyInfo() {
        return companyInfo;
    }

    public void setCompanyInfo(final CompanyInfo companyInfo) {
        this.companyInfo = companyInfo;
    }

}
