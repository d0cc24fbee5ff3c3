/*
 * Holds the outcome of checking one signature as a mutable, serializable bean: format, signing
 * time, signer, validity flag, context text, raw report bytes and issuer details. Each field is
 * written through a setter and read through a getter, with no validation and no required call
 * order.
 */
package com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter;

import java.io.Serializable;
import java.util.Date;

/**
 * Signtaure validation bean.<br>
 *
 * Define a bean that contains all the validation informations fo a signature.
 *
 */
public class SignatureVerificationInfo implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized instances readable while the fields stay
     * compatible; changing it makes earlier serialized objects fail to deserialize.
     */
    private static final long serialVersionUID = 1696927406349728521L;
    private String signatureFormat;
    private Date signingTime;
    private String signerName;
    /**
     * Defaults to false, so an instance reads as invalid until setValid(true) is called.
     */
    private boolean isValid;
    private String context;
    /**
     * The setter stores and the getter returns the same array reference, so later changes to that
     * array show through the bean.
     */
    private byte[] report;
    private String issuerDn;
    private String serialNumber;

    /**
     * Leaves every reference field null and the validity flag false.
     */
    public SignatureVerificationInfo() {
    }

    public String getSignatureFormat() {
        return signatureFormat;
    }

    public void setSignatureFormat(String signatureFormat) {
        this.signatureFormat = signatureFormat;
    }

    public Date getSigningTime() {
        return signingTime;
    }

    public void setSigningTime(Date signingTime) {
        this.signingTime = signingTime;
    }

    public String getSignerName() {
        return signerName;
    }

    public void setSignerName(String signerName) {
        this.signerName = signerName;
    }

    /**
     * The isValid/setValid pair forms the JavaBeans property named valid.
     */
    public boolean isValid() {
        return isValid;
    }

    public void setValid(boolean isValid) {
        this.isValid = isValid;
    }

    public void setReport(byte[] report) {
        this.report = report;
    }

    public byte[] getReport() {
        return this.report;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public String getIssuerDn() {
        return issuerDn;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setIssuerDn(String issuerDn) {
        this.issuerDn = issuerDn;
    }
}
