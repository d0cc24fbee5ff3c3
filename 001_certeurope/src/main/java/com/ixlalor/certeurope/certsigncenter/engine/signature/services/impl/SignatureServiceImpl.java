/*
 * Spring service that hands each signing or verification call to the DSS helper. Calls that need a
 * key first resolve a token connection from the pool, keyed by the signer token parameter. The
 * overload that takes a connection object instead builds a PKCS#11 token from that object's
 * provider. Verification, data-to-be-signed computation and signed document assembly never touch a
 * token. So signing can run as one call, or split into getDataToBeSigned, then signOperation or
 * signDigest, then getSignedDocument.
 */
package com.ixlalor.certeurope.certsigncenter.engine.signature.services.impl;

import com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.Document;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.signer.SignerTokenParameter;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.request.SignatureGenerationRequest;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.request.SignatureVerificationRequest;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.response.SignatureVerificationResponse;
import com.ixlalor.certeurope.certsigncenter.engine.signature.exceptions.SignatureException;
import com.ixlalor.certeurope.certsigncenter.engine.signature.helpers.EuropaDssHelper;
import com.ixlalor.certeurope.certsigncenter.engine.signature.helpers.EuropaDssHelperUtils;
import com.ixlalor.certeurope.certsigncenter.engine.signature.helpers.token.SignatureTokenConnectionObject;
import com.ixlalor.certeurope.certsigncenter.engine.signature.helpers.token.SignatureTokenConnectionPool;
import com.ixlalor.certeurope.certsigncenter.engine.signature.services.SignatureService;

import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.model.Digest;
import eu.europa.esig.dss.model.SignatureValue;
import eu.europa.esig.dss.model.ToBeSigned;
import eu.europa.esig.dss.token.SignatureTokenConnection;

import java.security.cert.X509Certificate;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SignatureServiceImpl implements SignatureService {

    /**
     * Source of token connections for every method that signs with a stored key, looked up per
     * call from the signer token parameter.
     */
    @Autowired
    private SignatureTokenConnectionPool signatureTokenConnectionPool;

    @Autowired
    private EuropaDssHelper europaDssHelper;

    /**
     * Only used by the overload that receives an explicit connection object, to turn its provider
     * into a signature token.
     */
    @Autowired
    private EuropaDssHelperUtils europaDssHelperUtils;

    @Override
    public Document signDocument(SignatureGenerationRequest signatureGenerationRequest) throws SignatureException {
        // The pool lookup runs before the helper call, so a failure to obtain a connection happens
        // before any document processing.
        return europaDssHelper.signDocument(signatureTokenConnectionPool.get(signatureGenerationRequest.getSignerTokenParameter()), signatureGenerationRequest);
    }

    @Override
    public Document signDocumentWithoutCertificateVerification(SignatureGenerationRequest signatureGenerationRequest) throws SignatureException {
        // Same token resolution as signDocument; only the helper entry point differs.
        return europaDssHelper.signDocumentWithoutCertificateVerification(signatureTokenConnectionPool.get(signatureGenerationRequest.getSignerTokenParameter()), signatureGenerationRequest);
    }

    @Override
    public Document signDocument(SignatureGenerationRequest signatureGenerationRequest, SignatureTokenConnectionObject signatureTokenConnectionObject) throws SignatureException {
        String keyAlias = signatureGenerationRequest.getSignerTokenParameter().getKeyAlias();
        // Bypasses the pool. Only the request's key alias selects the key, and it is read from the
        // token behind the given connection object.
        return europaDssHelper.signDocument(europaDssHelperUtils.getPkcs11SignatureToken(signatureTokenConnectionObject.getPkcs11ProviderObject(), keyAlias), signatureGenerationRequest);
    }

    @Override
    public SignatureVerificationResponse verifyDocument(SignatureVerificationRequest signatureVerificationRequest) throws SignatureException {
        // No token is involved; the request alone drives verification.
        return europaDssHelper.verifyDocument(signatureVerificationRequest);
    }

    @Override
    public ToBeSigned getDataToBeSigned(SignatureGenerationRequest signatureGenerationRequest, X509Certificate signerCertificate) throws SignatureException {
        // First step of the split flow: it needs only the signer certificate, not the key, so no
        // connection is taken from the pool here.
        return europaDssHelper.getDataToBeSigned(signatureGenerationRequest, signerCertificate);
    }

    @Override
    public Document getSignedDocument(SignatureValue signatureValue, SignatureGenerationRequest signatureGenerationRequest, X509Certificate signerCertificate) throws SignatureException {
        // Last step of the split flow: it combines an externally computed signature value with the
        // request and certificate, again without a token.
        return europaDssHelper.getSignedDocument(signatureValue, signatureGenerationRequest, signerCertificate);
    }

    @Override
    public SignatureValue signOperation(SignerTokenParameter signerTokenParameter, ToBeSigned dataToSign, DigestAlgorithm digestAlgorithm) throws SignatureException {
        // Middle step of the split flow: the pooled connection signs the data using the given
        // digest algorithm.
        return europaDssHelper.signOperation(signatureTokenConnectionPool.get(signerTokenParameter), dataToSign, digestAlgorithm);
    }

    @Override
    public SignatureValue signDigest(SignerTokenParameter signerTokenParameter, Digest digest) throws SignatureException {
        // Signs a precomputed digest instead of raw data, so the helper receives the digest as is.
        return europaDssHelper.signDigest(signatureTokenConnectionPool.get(signerTokenParameter), digest);
    }

    @Override
    public SignatureTokenConnection getSignatureTokenConnection(SignerTokenParameter signerTokenParameter) {
        // Returns the pooled connection itself, for callers that drive signing directly.
        return signatureTokenConnectionPool.get(signerTokenParameter);
    }
}
