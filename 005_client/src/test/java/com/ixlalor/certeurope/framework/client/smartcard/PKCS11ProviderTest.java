/*
 * Makes a SoftHSM2 token and gets the IAIK provider from PKCS11Service, logged in with the user
 * PIN. It then checks that the provider is registered in Security under its own name and that its
 * key store holds the token's certificate. Finally, a SHA256withRSA signature made with the token
 * key must verify against that certificate through the JDK.
 */
package com.ixlalor.certeurope.framework.client.smartcard;

import static com.ixlalor.certeurope.framework.client.smartcard.SoftHsmTestUtil.ALIAS;
import static com.ixlalor.certeurope.framework.client.smartcard.SoftHsmTestUtil.USER_PIN;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.service.PKCS11Service;

import iaik.pkcs.pkcs11.provider.IAIKPkcs11;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.util.Optional;

import org.junit.jupiter.api.Test;

/**
 * The token's key and certificate through the provider the client framework hands to the signature engine.
 */
class PKCS11ProviderTest {

    @Test
    void providerKeyStoreAndSignature() throws Exception {
        SoftHsmTestUtil card = new SoftHsmTestUtil("client-provider");
        PKCS11Service service = new PKCS11Service(SoftHsmTestUtil.module());

        IAIKPkcs11 provider = service.getProvider(card.slotId, Optional.of(USER_PIN));
        assertTrue(provider.getName().startsWith("IAIK PKCS#11"));
        // The provider must be the same instance that Security holds, so JCA lookups by name reach
        // this logged-in provider.
        assertSame(provider, Security.getProvider(provider.getName()));

        KeyStore keyStore = provider.getTokenManager().getKeyStore();
        assertEquals(card.certificate, keyStore.getCertificate(ALIAS));
        // No key password is given, because the provider was already logged in with the user PIN.
        PrivateKey key = (PrivateKey) keyStore.getKey(ALIAS, null);

        byte[] document = "contract".getBytes();
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(key);
        signer.update(document);
        byte[] signature = signer.sign();

        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(card.certificate);
        verifier.update(document);
        assertTrue(verifier.verify(signature));
        // Signature.getInstance named no provider, so the JCA chose one at initSign. The check
        // confirms that the token key was routed to the IAIK provider.
        assertSame(provider, signer.getProvider());
    }
}
