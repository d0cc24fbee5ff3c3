/*
 * Holds the result of verifying one signature as a mutable bean: its signature level, signing
 * time, signer, validity flag, DSS indication and optional sub-indication, the certificate issuer
 * and serial number, and where the revocation data came from. Every field starts at its Java
 * default and changes only through its setter, and no setter checks a value or relates it to
 * another field.
 */
package com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter;

import eu.europa.esig.dss.enumerations.Indication;
import eu.europa.esig.dss.enumerations.SignatureLevel;
import eu.europa.esig.dss.enumerations.SubIndication;

import java.io.Serializable;
import java.util.Date;
import java.util.Optional;

/**
 * Contains information about a signature.
 */
public class SignatureVerificationInfo implements Serializable {

    /**
     * Fixes the serialized form; if it changes, streams written with the current value fail to
     * deserialize with an InvalidClassException.
     */
    private static final long serialVersionUID = 1696927406349728521L;
    private SignatureLevel signatureFormat;
    private Date signingTime;
    private String signerName;
    /**
     * Set apart from indication, and nothing here derives one from the other, so the two can
     * disagree unless the caller sets both.
     */
    private boolean isValid;
    private String context;
    private Indication indication;
    /**
     * Stays null until setSubIndication is called, so getSubIndication can return null rather than
     * an empty Optional.
     */
    private Optional<SubIndication> subIndication;
    private String issuerDn;
    private String serialNumber;
    private String certificateRevocationSource;
    private String certificateRevocationOrigin;
    /**
     * Set on its own through setInternalRevocationOrigin; nothing here checks it against
     * certificateRevocationOrigin.
     */
    private boolean isInternalRevocationOrigin;

    public SignatureLevel getSignatureFormat() {
        return signatureFormat;
    }

    public void setSignatureFormat(SignatureLevel signatureFormat) {
        this.signatureFormat = signatureFormat;
    }

    public Date getSigningTime() {
        return signingTime;
    }

    public void setSigningTime(Date signingTime) {
        // Keeps the caller's Date reference without copying it, so later changes to that Date also
        // show through this object.
        this.signingTime = signingTime;
    }

    public String getSignerName() {
        return signerName;
    }

    public void setSignerName(String signerName) {
        this.signerName = signerName;
    }

    public boolean isValid() {
        return isValid;
    }

    public void setValid(boolean valid) {
        isValid = valid;
    }

    public String getContext() {
        return context;
    }

    public void setContext(final String context) {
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

    public Indication getIndication() {
        return indication;
    }

    public Optional<SubIndication> getSubIndication() {
        return subIndication;
    }

    public void setIndication(final Indication indication) {
        this.indication = indication;
    }

    public void setSubIndication(final Optional<SubIndication> subIndication) {
        this.subIndication = subIndication;
    }

    public String getCertificateRevocationSource() {
        return certificateRevocationSource;
    }

    public void setCertificateRevocationSource(String certificateRevocationSource) {
        this.certificateRevocationSource = certificateRevocationSource;
    }

    public String getCertificateRevocationOrigin() {
        return certificateRevocationOrigin;
    }

    public void setCertificateRevocationOrigin(String certificateRevocationOrigin) {
        this.certificateRevocationOrigin = certificateRevocationOrigin;
    }

    public boolean isInternalRevocationOrigin() {
        return isInternalRevocationOrigin;
    }

    public void setInternalRevocationOrigin(boolean internalRevocationOrigin) {
        isInternalRevocationOrigin = internalRevocationOrigin;
    }

    @Override
    public String toString() {
        // Leaves out indication and subIndication, so text built from this method does not show
        // either value.
        return "SignatureVerificationInfo{" + "signatureFormat='" + signatureFormat + '\'' + ", signingTime="
                + signingTime + ", signerName='" + signerName + '\'' + ", isValid=" + isValid + ", context='" + context
                + '\'' + ", issuerDn='" + issuerDn + '\'' + ", serialNumber='" + serialNumber + '\''
                + ", certificateRevocationSource='" + certificateRevocationSource + '\''
                + ", certificateRevocationOrigin='" + certificateRevocationOrigin + '\''
                + ", isInternalRevocationOrigin=" + isInternalRevocationOrigin + '}';
    }
}
