/*
 * Drives a PAdES B-level signature through a PKCS#11 software token. The test first writes the
 * base class's signer key and chain into the token's slot through the JDK's SunPKCS11 provider. It
 * then gets an IAIK provider for that slot, logged in with the user PIN, and wraps it in
 * PKCS11ProviderObject as the token connection for signDocument. The request names only a key
 * alias and carries no keystore, so the engine must reach the key through that provider.
 * Verification against the test CA and CRL must give TOTAL_PASSED.
 */
package com.ixlalor.certeurope.certsigncenter.engine.signature;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixlalor.certeurope.certsigncenter.engine.signature.data.enumeration.DocumentType;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.enumeration.SignatureType;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.Document;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.TrustStoreParameters;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.signer.SignerTokenParameter;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.request.SignatureGenerationRequest;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.request.SignatureVerificationRequest;
import com.ixlalor.certeurope.certsigncenter.engine.signature.helpers.token.PKCS11ProviderObject;
import com.ixlalor.certeurope.certsigncenter.engine.signature.helpers.token.SignatureTokenConnectionObject;
import com.ixlalor.certeurope.framework.client.smartcard.SoftHsmTestUtil;
import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.service.PKCS11Service;

import eu.europa.esig.dss.enumerations.Indication;

import iaik.pkcs.pkcs11.provider.IAIKPkcs11;

import java.security.AuthProvider;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The app's path: the IAIK provider of a card's slot (here a SoftHSM2 token) handed to the engine.
 */
class Pkcs11ProviderSignatureTest extends EngineTestBase {

    @Test
    void signsAPdfWithTheProviderOfTheCardSlot() throws Exception {
        // card.slotId feeds both the SunPKCS11 configuration below and the IAIK provider, so the
        // key written here is the one the engine signs with.
        SoftHsmTestUtil card = new SoftHsmTestUtil("engine-signature");
        // the card's signature key, certified by the test CA
        AuthProvider setup = (AuthProvider) Security.getProvider("SunPKCS11")
                .configure("--name = engine-setup\nlibrary = " + SoftHsmTestUtil.LIBRARY + "\nslot = " + card.slotId + "\n");
        // Loading with the user PIN logs the setup provider in, which the token needs before
        // setKeyEntry can store a private key.
        KeyStore keyStore = KeyStore.getInstance("PKCS11", setup);
        keyStore.load(null, SoftHsmTestUtil.USER_PIN.toCharArray());
        // The key password is null because the token login, not a per-entry password, guards
        // PKCS#11 entries; "signature" is the alias the request names below.
        keyStore.setKeyEntry("signature", SIGNER_KEYS.getPrivate(), null, new X509Certificate[]{SIGNER, CA});
        // Ends the setup provider's login before the IAIK provider logs in to the same slot with
        // the same PIN.
        setup.logout();

        // Optional.of(PIN) makes the service return a logged-in provider, which
        // PKCS11ProviderObject expects to hold.
        IAIKPkcs11 provider = new PKCS11Service(SoftHsmTestUtil.module()).getProvider(card.slotId, Optional.of(SoftHsmTestUtil.USER_PIN));
        TrustStoreParameters trust = TrustStoreParameters.newBuilder().certificateList(List.of(CA)).build();

        // Built by hand rather than through request(), because the token parameter must carry only
        // the alias and no PKCS#12 content.
        SignatureGenerationRequest request = SignatureGenerationRequest.newBuilder().signatureType(SignatureType.PAdES_BASELINE_B)
                .documentType(DocumentType.INLINE).documentToSign(Document.newBuilder().content(pdf(1)).name("contract.pdf").build())
                .certificateChain(new X509Certificate[]{SIGNER, CA}).digestAlgorithmName("SHA256").trustStoreParameters(trust)
                .signerTokenParameter(SignerTokenParameter.newBuilder().keyAlias("signature").build()).x509CRLs(Set.of(CRL)).build();
        // The two-argument signDocument takes the token connection from the caller instead of
        // opening one from the request.
        Document signed = signatureService.signDocument(request, SignatureTokenConnectionObject.newBuilder()
                .pkcs11ProviderObject(new PKCS11ProviderObject(provider)).build());

        // get(0) reads the only signature of the signed PDF.
        assertEquals(Indication.TOTAL_PASSED, signatureService.verifyDocument(SignatureVerificationRequest.newBuilder()
                .signatureToVerify(signed).trustStoreParameters(trust).x509CRLs(Set.of(CRL)).build())
                .getSignatureVerificationInfoList().get(0).getIndication());
    }
}
