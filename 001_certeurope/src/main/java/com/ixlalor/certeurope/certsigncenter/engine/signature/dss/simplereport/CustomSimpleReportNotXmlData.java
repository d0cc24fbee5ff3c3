/*
 * Carries the request, signer and OTP details that the simple report XML does not hold. Lombok
 * generates the accessors, and CustomSimpleFacade passes every field to the PDF stylesheet as a
 * parameter.
 */
package com.ixlalor.certeurope.certsigncenter.engine.signature.dss.simplereport;

import java.util.Date;

import lombok.Data;

@Data
public class CustomSimpleReportNotXmlData {

	private String signatureRequestId;

	private String orderRequestId;

	private Date signatureRequestCreationDate;
	
	private String signatureQualificationLevel;

	private String signedDocumentDigest;

	private String signerLastName;
	private String signerFirstName;
	private String signerEmail;
	private String signerMobile;
	private String signerCountry;

	private String otpContactType;
	private String otpContact;
	private Date otpValidationTime;
}
