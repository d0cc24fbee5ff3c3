package com.ixlalor.certeurope.certsigncenter.engine.signature.services;

import com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.Document;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.signer.SignerTokenParameter;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.request.SignatureGenerationRequest;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.request.SignatureVerificationRequest;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.response.SignatureVerificationResponse;
import com.ixlalor.certeurope.certsigncenter.engine.signature.exceptions.SignatureException;
import com.ixlalor.certeurope.certsigncenter.engine.signature.helpers.token.SignatureTokenConnectionObject;

import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.model.Digest;
import eu.europa.esig.dss.model.SignatureValue;
import eu.europa.esig.dss.model.ToBeSigned;
import eu.europa.esig.dss.token.SignatureTokenConnection;

import java.security.cert.X509Certificate;

public interface SignatureService {

    /**
     * Executes the signature process.
     *
     * @param signatureGenerationRequest
     *            signatureGenerationRequest
     * @return Document
     * @throws SignatureException
     */
    Document signDocument(SignatureGenerationRequest signatureGenerationRequest) throws SignatureException;

    /**
     * Executes the signature process without certificate verification.
     *
     * @param signatureGenerationRequest
     *            signatureGenerationRequest
     * @return Document
     * @throws SignatureException
     */
    Document signDocumentWithoutCertificateVerification(SignatureGenerationRequest signatureGenerationRequest) throws SignatureException;

    /**
     * Executes the signature process with the given token connection object.
     *
     * @param signatureGenerationRequest
     *            signatureGenerationRequest
     * @param signatureTokenConnectionObject
     *            signatureTokenConnectionObject
     * @return Document
     * @throws SignatureException
     */
    Document signDocument(SignatureGenerationRequest signatureGenerationRequest, SignatureTokenConnectionObject signatureTokenConnectionObject) throws SignatureException;

    /**
     * Executes the signature verification process.
     *
     * @param signatureVerificationRequest
     *            SignatureVerificationRequest
     * @return SignatureVerificationResponse
     * @throws SignatureException
     */
    SignatureVerificationResponse verifyDocument(SignatureVerificationRequest signatureVerificationRequest) throws SignatureException;

    /**
     * This method retrieves the data to be signed (this data will then be transmitted to the
     * signature token for signing).
     *
     * @param params
     *            - {@link SignatureGenerationRequest}
     * @param signingCert
     *            - {@link X509Certificate} to be used to sign
     *
     * @return {@link ToBeSigned}
     * @throws SignatureException
     */
    ToBeSigned getDataToBeSigned(SignatureGenerationRequest params, X509Certificate signingCert) throws SignatureException;

    /**
     * This method signs the provided document represented by
     * {@link com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.Document}
     *
     * @param signatureValue
     *            - {@link SignatureValue}
     * @param params
     *            - {@link SignatureGenerationRequest}
     * @param signingCert
     *            - {@link X509Certificate} to be used to sign
     *
     * @return {@link Document}
     * @throws SignatureException
     */
    Document getSignedDocument(final SignatureValue signatureValue, final SignatureGenerationRequest params, X509Certificate signingCert) throws SignatureException;


    /**
     * This method is used to create the signatureValue field of the signature given the
     * signer token parameters, the dataToSign and the digestAlgorithm
     *
     * @param signerParams
     *            - {@link SignerTokenParameter}
     * @param dataToSign
     *            - {@link ToBeSigned}
     * @param digestAlgorithm
     *            - {@link DigestAlgorithm}
     * @return {@link SignatureValue}
     * @throws SignatureException
     */

    SignatureValue signOperation(final SignerTokenParameter signerParams, final ToBeSigned dataToSign,
            DigestAlgorithm digestAlgorithm) throws SignatureException;

    /**
     * This method is used to create the signatureValue field of the signature given the
     * signer token parameters and the digest
     *
     * @param signerParams
     *            - {@link SignerTokenParameter}
     * @param digest
     *            - {@link Digest}
     * @return {@link SignatureValue}
     * @throws SignatureException
     */

    SignatureValue signDigest(final SignerTokenParameter signerParams, final Digest digest) throws SignatureException;

    SignatureTokenConnection getSignatureTokenConnection(final SignerTokenParameter signerParams);
}
