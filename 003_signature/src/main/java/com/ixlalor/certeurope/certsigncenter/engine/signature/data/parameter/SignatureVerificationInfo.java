/*
 * Records the outcome of verifying one signature: its format, signing time, signer name, validity
 * flag, context, two report byte arrays, an issuer DN and a serial number. Unlike the
 * builder-based parameter types, it is a mutable JavaBean filled through setters. It is
 * Serializable so that it can be written out and read back as bytes.
 */
package com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter;

import java.io.Serializable;
import java.util.Date;

public class SignatureVerificationInfo implements Serializable {

    /**
     * Keep this value fixed while the fields stay compatible. If it changes, deserializing
     * instances written earlier fails with InvalidClassException.
     */
    private static final long serialVersionUID = 1696927406349728521L;

    // get set
    // --------------------------------------------------------------------------------------------------------------------------------------------

    public String getSignatureFormat() {
        return this.signatureFormat;
    }

    public void setSignatureFormat(final String signatureFormat) {
        this.signatureFormat = signatureFormat;
    }

    public Date getSigningTime() {
        return this.signingTime;
    }

    public void setSigningTime(final Date signingTime) {
        this.signingTime = signingTime;
    }

    public String getSignerName() {
        return this.signerName;
    }

    public void setSignerName(final String signerName) {
        this.signerName = signerName;
    }

    /**
     * The isValid/setValid pair lets JavaBeans tooling see a boolean property named valid, and an
     * instance that was never set reads false.
     */
    public boolean isValid() {
        return this.isValid;
    }

    public void setValid(final boolean isValid) {
        this.isValid = isValid;
    }

    /**
     * The array is stored by reference, and so is the Date in setSigningTime. Changing either
     * after the call changes this object too.
     */
    public void setReport(final byte[] report) {
        this.report = report;
    }

    public byte[] getReport() {
        return this.report;
    }

    public String getContext() {
        return this.context;
    }

    public void setContext(final String context) {
        this.context = context;
    }

    public String getIssuerDn() {
        return this.issuerDn;
    }

    public String getSerialNumber() {
        return this.serialNumber;
    }

    public void setSerialNumber(final String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setIssuerDn(final String issuerDn) {
        this.issuerDn = issuerDn;
    }

    public byte[] getSimpleReport() {
        return simpleReport;
    }

    public void setSimpleReport(final byte[] simpleReport) {
        this.simpleReport = simpleReport;
    }

    // attributes
    // --------------------------------------------------------------------------------------------------------------------------------------------

    private String signatureFormat;
    private Date signingTime;
    private String signerName;
    private boolean isValid;
    private String context;
    private byte[] report;
    private byte[] simpleReport;
    private String issuerDn;
    private String serialNumber;
}
