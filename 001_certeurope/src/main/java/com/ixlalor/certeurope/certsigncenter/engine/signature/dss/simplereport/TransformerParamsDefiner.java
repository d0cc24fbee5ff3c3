/*
 * Fills in named parameters on a javax.xml.transform Transformer before a transformation runs.
 * Every setter goes through addParam or addDateParam, so a null value never leaves its parameter
 * unset but puts the placeholder N/A in its place, and dates become formatted text. The wrapped
 * transformer is the only state, and each call overwrites any earlier value set under the same
 * name.
 */
package com.ixlalor.certeurope.certsigncenter.engine.signature.dss.simplereport;

import eu.europa.esig.dss.spi.DSSUtils;

import java.util.Date;

import javax.xml.transform.Transformer;

/**
 * This class is used to define parameters of some transformer
 */
public class TransformerParamsDefiner {

    /**
     * Parameter names passed to Transformer.setParameter. They are matched as exact,
     * case-sensitive strings, so each must equal the name the transformation itself reads.
     */
    private final static String SIGNED_DOC_DIGEST_PARAM_NAME = "signedDocumentDigest";
    private final static String SIGNER_FIRST_NAME_PARAM_NAME = "signerFirstName";
    private final static String SIGNER_LAST_NAME_PARAM_NAME = "signerLastName";
    private final static String SIGNER_EMAIL_PARAM_NAME = "signerEmail";
    private final static String SIGNER_MOBILE_PARAM_NAME = "signerMobile";
    private final static String SIGNER_COUNTRY_PARAM_NAME = "SignerCountry";
    private final static String ORDER_REQUEST_ID_PARAM_NAME = "orderRequestId";
    private final static String SIGNATURE_REQUEST_ID_PARAM_NAME = "signatureRequestId";
    private final static String SIGNATURE_REQUEST_CREATION_DATE_PARAM_NAME = "signatureRequestCreationDate";
    private final static String SIGNATURE_QUALIFICATION_LEVEL_PARAM_NAME = "signatureQualificationLevel";
    private final static String OTP_CONTACT_TYPE_PARAM_NAME = "otpType";
    private final static String OTP_CONTACT_PARAM_NAME = "otpContact";
    private final static String OTP_VALIDATION_TIME_PARAM_NAME = "otpValidationTime";

    /**
     * Placeholder written in place of a null value, so a parameter that was set with null still
     * receives text.
     */
    private final static String DEFAULT_PARAMETER_VALUE = "N/A";
    /**
     * Pattern with a four-digit year, two-digit month and day, then 24-hour hour, minute and
     * second, separated as shown.
     */
    private final static String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";

    private final Transformer transformer;

    public TransformerParamsDefiner(final Transformer transformer) {
        this.transformer = transformer;
    }

    /**
     * Sets paramValue under paramName. A null value is replaced by the placeholder rather than
     * skipped, and an empty string is passed through as it is.
     */
    public void addParam(String paramValue, String paramName) {
        if (paramValue != null) {
            transformer.setParameter(paramName, paramValue);
        } else {
            setDefaultValue(paramName);
        }
    }

    public void addDateParam(Date paramValue, String paramName) {
        if (paramValue != null) {
            // The date is formatted with DATE_FORMAT and the literal suffix " (UTC)" is appended,
            // giving text of the form yyyy/MM/dd HH:mm:ss (UTC).
            transformer.setParameter(paramName, (DSSUtils.formatDateWithCustomFormat(paramValue, DATE_FORMAT) + " (UTC)"));
        } else {
            setDefaultValue(paramName);
        }
    }

    public void addSignedDocDigest(final String signedDocumentDigest) {
        addParam(signedDocumentDigest, SIGNED_DOC_DIGEST_PARAM_NAME);
    }

    public void addSignerFirstName(final String signerFirstName) {
        addParam(signerFirstName, SIGNER_FIRST_NAME_PARAM_NAME);
    }

    public void addSignerLastName(final String signerLastName) {
        addParam(signerLastName, SIGNER_LAST_NAME_PARAM_NAME);
    }

    public void addSignerEmail(final String signerEmail) {
        addParam(signerEmail, SIGNER_EMAIL_PARAM_NAME);
    }

    public void addSignerMobile(final String signerMobile) {
        addParam(signerMobile, SIGNER_MOBILE_PARAM_NAME);
    }

    public void addSignerCountry(final String signerCountry) {
        addParam(signerCountry, SIGNER_COUNTRY_PARAM_NAME);
    }

    public void addOrderRequestId(String orderRequestId) {
        addParam(orderRequestId, ORDER_REQUEST_ID_PARAM_NAME);
    }

    public void addSignatureRequestId(final String signatureRequestId) {
        addParam(signatureRequestId, SIGNATURE_REQUEST_ID_PARAM_NAME);
    }

    public void addSignatureRequestCreationDate(final Date signatureRequestCreationDate) {
        addDateParam(signatureRequestCreationDate, SIGNATURE_REQUEST_CREATION_DATE_PARAM_NAME);
    }

    public void addSignatureQualificationLevel(final String signatureQualificationLevel) {
        addParam(signatureQualificationLevel, SIGNATURE_QUALIFICATION_LEVEL_PARAM_NAME);
    }

    public void addOtpContactType(final String otpContactType) {
        addParam(otpContactType, OTP_CONTACT_TYPE_PARAM_NAME);
    }

    public void addOtpContact(final String otpContact) {
        addParam(otpContact, OTP_CONTACT_PARAM_NAME);
    }

    public void addOtpValidationTime(final Date otpValidationTime) {
        addDateParam(otpValidationTime, OTP_VALIDATION_TIME_PARAM_NAME);
    }

    /**
     * Shared fallback for both add methods; it writes the placeholder under the given name.
     */
    private void setDefaultValue(String paramName) {
        transformer.setParameter(paramName, DEFAULT_PARAMETER_VALUE);
    }

}
