/*
 * Signs and verifies documents by delegating to EuropaDssHelper; the injected collaborators are
 * its only state. Signing takes one of two paths. The one-argument variant asks the connection
 * pool for a token matching the request's signer token parameter. The two-argument variant builds
 * a PKCS#11 token from a caller-supplied connection and the request's key alias. Verification is
 * passed through unchanged.
 */
package com.ixlalor.certeurope.certsigncenter.engine.signature.services.impl;

import com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.Document;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.request.SignatureGenerationRequest;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.request.SignatureVerificationRequest;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.response.SignatureVerificationResponse;
import com.ixlalor.certeurope.certsigncenter.engine.signature.exceptions.SignatureException;
import com.ixlalor.certeurope.certsigncenter.engine.signature.helpers.EuropaDssHelper;
import com.ixlalor.certeurope.certsigncenter.engine.signature.helpers.EuropaDssHelperUtils;
import com.ixlalor.certeurope.certsigncenter.engine.signature.helpers.token.SignatureTokenConnectionObject;
import com.ixlalor.certeurope.certsigncenter.engine.signature.helpers.token.SignatureTokenConnectionPool;
import com.ixlalor.certeurope.certsigncenter.engine.signature.services.SignatureService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SignatureServiceImpl implements SignatureService {

  @Autowired
  private SignatureTokenConnectionPool signatureTokenConnectionPool;

  @Autowired
  private EuropaDssHelper europaDssHelper;

  @Autowired
  private EuropaDssHelperUtils europaDssHelperUtils;

  @Override
  public Document signDocument(SignatureGenerationRequest signatureGenerationRequest)
      throws SignatureException {
    // Each call queries the pool with the request's signer token parameter, and the helper
    // receives whatever the pool returns together with the full request.
    return this.europaDssHelper.signDocument(
        signatureTokenConnectionPool.get(signatureGenerationRequest.getSignerTokenParameter()),
        signatureGenerationRequest);
  }

  @Override
  public Document signDocument(SignatureGenerationRequest signatureGenerationRequest,
      SignatureTokenConnectionObject signatureTokenConnectionObject) throws SignatureException {
    // The signer token parameter must be non-null or this line throws NullPointerException. Only
    // its key alias is used, since the connection comes from the caller rather than the pool.
    String keyAlias = signatureGenerationRequest.getSignerTokenParameter().getKeyAlias();
    // The utils bean combines the caller's PKCS#11 provider object with the alias into the token
    // the helper signs with.
    return this.europaDssHelper.signDocument(
        europaDssHelperUtils.getPkcs11SignatureToken(
            signatureTokenConnectionObject.getPkcs11ProviderObject(), keyAlias),
        signatureGenerationRequest);

  }

  @Override
  public SignatureVerificationResponse verifyDocument(
      SignatureVerificationRequest signatureVerificationRequest) throws SignatureException {
    // Nothing is checked or transformed here, so any SignatureException originates in the helper.
    return this.europaDssHelper.verifyDocument(signatureVerificationRequest);
  }


}
