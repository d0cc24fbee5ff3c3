/*
 * Transfer object of a renewal request: the holder and company data to use, plus parentId. Each is
 * stored and returned unchanged through plain accessors.
 */
package com.ixlalor.certeurope.ra.client.user.model;

import com.ixlalor.certeurope.ra.api.common.model.CompanyInfo;
import com.ixlalor.certeurope.ra.api.common.model.HolderInfo;
import com.ixlalor.jcore.rest.dto.BaseDTO;

/**
 * A request to renew the certificate of a token, made from a former token request.
 */
public class RenewRequest extends BaseDTO {

    private HolderInfo holderInfo;
    private CompanyInfo companyInfo;
    /**
     * A plain String that is null until set, with no check that it names an existing request.
     */
    private String parentId;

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

    public String getParentId() {
        return parentId;
    }

    public void setParentId(final String parentId) {
        this.parentId = parentId;
    }

}
