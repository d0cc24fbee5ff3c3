/*
 * Declares a contract for signing, verifying and timestamping documents using types from the DSS
 * signature library. Besides one-call signing, the parameter types let signing run in three steps:
 * getDataToBeSigned yields a ToBeSigned, signOperation turns that into a SignatureValue, and
 * getSignedDocument takes that value along with the request and certificate.
 */
package com.ixlalor.certeurope.certsigncenter.engine.signature.services;

import com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.Document;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.signer.SignerTokenParameter;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.request.SignatureGenerationRequest;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.request.SignatureVerificationRequest;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.response.SignatureVerificationResponse;
import com.ixlalor.certeurope.certsigncenter.engine.signature.exceptions.SignatureException;
import com.ixlalor.certeurope.certsigncenter.engine.signature.helpers.token.SignatureTokenConnectionObject;

import eu.europa.esig.dss.DigestAlgorithm;
import eu.europa.esig.dss.SignatureValue;
import eu.europa.esig.dss.ToBeSigned;

import java.security.cert.X509Certificate;

public interface SignatureService {

	public Document signDocument(SignatureGenerationRequest signatureGenerationRequest) throws SignatureException;
	
	/**
	 * Same as the one-argument form, but the caller also passes a token connection object.
	 */
	public Document signDocument(SignatureGenerationRequest signatureGenerationRequest, SignatureTokenConnectionObject signatureTokenConnectionObject) throws SignatureException;
	
	public SignatureVerificationResponse verifyDocument(SignatureVerificationRequest signatureVerificationRequest) throws SignatureException;
	
	public ToBeSigned getDataToBeSigned(SignatureGenerationRequest signatureGenerationRequest, X509Certificate signerCertificate) throws SignatureException;

    /**
     * Consumes the SignatureValue that signOperation returns. Every declared method reports
     * failure as SignatureException.
     */
    public Document getSignedDocument(SignatureValue signatureValue, SignatureGenerationRequest signatureGenerationRequest, X509Certificate certificate) throws SignatureException;
    
    public SignatureValue signOperation(SignerTokenParameter signerTokenParameter, ToBeSigned dataToSign, DigestAlgorithm digestAlgorithm) throws SignatureException;

    /**
     * Takes the digest algorithm as a string, unlike signOperation's DigestAlgorithm, and returns
     * raw bytes rather than a Document.
     */
    public byte[] timestampDocument(String digestAlgorithm, byte[] documentToSign,String tsUrl) throws SignatureException;

	
}
