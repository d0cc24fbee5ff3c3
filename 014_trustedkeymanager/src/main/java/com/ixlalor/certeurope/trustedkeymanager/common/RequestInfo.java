/*
 * Mutable holder tying a request id to its holder and company details from the ra API model; the
 * constructor fills all three and each setter replaces one independently.
 */
package com.ixlalor.certeurope.trustedkeymanager.common;

import com.ixlalor.certeurope.ra.api.common.model.CompanyInfo;
import com.ixlalor.certeurope.ra.api.common.model.HolderInfo;

public class RequestInfo {
    private String id;
    private HolderInfo holderInfo;
    private CompanyInfo companyInfo;

    /**
     * Stores the arguments as given without checks, so any field may start out null.
     */
    public RequestInfo(String id, HolderInfo holderInfo, CompanyInfo companyInfo) {
        super();
        this.id = id;
        this.holderInfo = holderInfo;
        this.companyInfo = companyInfo;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public HolderInfo getHolderInfo() {
        return holderInfo;
    }

    public void setHolderInfo(HolderInfo holderInfo) {
        this.holderInfo = holderInfo;
    }

    public CompanyInfo getCompanyInfo() {
        return companyInfo;
    }

    public void setCompanyInfo(CompanyInfo companyInfo) {
        this.companyInfo = companyInfo;
    }

}
