/*
 * Serializable container pairing per-signature verification results with the DSS validation
 * reports. Callers fill both through setters, and entries can only be appended after a list has
 * been supplied.
 */
package com.ixlalor.certeurope.certsigncenter.engine.signature.data.response;

import com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.SignatureVerificationInfo;

import eu.europa.esig.dss.validation.reports.Reports;

import java.io.Serializable;
import java.util.List;

public class SignatureVerificationResponse implements Serializable {

    private static final long serialVersionUID = 5077447071662589037L;
    private List<SignatureVerificationInfo> signatureVerificationInfoList;

    private Reports reports;

    public List<SignatureVerificationInfo> getSignatureVerificationInfoList() {
        return signatureVerificationInfoList;
    }

    /**
     * The list is kept by reference, so later addSignatureVerificationInfo calls also change the
     * caller's list.
     */
    public void setSignatureVerificationInfoList(List<SignatureVerificationInfo> signatureVerificationInfoList) {
        this.signatureVerificationInfoList = signatureVerificationInfoList;
    }

    public void addSignatureVerificationInfo(SignatureVerificationInfo signatureVerificationInfo) {
        // With no list set, the entry is dropped without notice, so
        // setSignatureVerificationInfoList must run first.
        if (signatureVerificationInfoList != null) {
            signatureVerificationInfoList.add(signatureVerificationInfo);
        }
    }

    public Reports getReports() {
        return reports;
    }

    public void setReports(Reports reports) {
        this.reports = reports;
    }

}
