package com.ixlalor.certeurope.framework.client.smartcard;

import static com.ixlalor.certeurope.framework.client.smartcard.SoftHsmTestUtil.SO_PIN_HEX;
import static com.ixlalor.certeurope.framework.client.smartcard.SoftHsmTestUtil.USER_PIN;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlalor.certeurope.framework.client.service.CertificateService;
import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.service.PKCS11Service;
import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.IPKCS11Token;
import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.PKCS11Token;
import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.utils.PKCS11Message;
import com.ixlalor.certeurope.framework.client.utils.CertificateUtil;

import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The PKCS#11 jobs of the client framework on a SoftHSM2 token: module, token list, PINs, OO status objects,
 * certificates.
 */
class PKCS11TokenTest {

    private static final String LABEL = "client-token";

    private static SoftHsmTestUtil card;
    private static PKCS11Service service;
    private static IPKCS11Token token;

    @BeforeAll
    static void loadModule() throws Exception {
        card = new SoftHsmTestUtil(LABEL);
        service = new PKCS11Service(SoftHsmTestUtil.module());
        token = service.getPKCS11Token(card.slotId);
    }

    @Test
    void moduleListsTheToken() throws Exception {
        assertTrue(service.isModuleInitialized());
        assertTrue(service.getTokens().stream().anyMatch(t -> t.getSlotId() == card.slotId));
        assertEquals(LABEL, token.getTokenInfo().getLabel());
        assertFalse(token.isUserPINLocked());
    }

    @Test
    void changePinWrongPinThenUnblockWithSoPin() throws Exception {
        token.changeUserPin(USER_PIN, "5678");
        token.attemptLogin(true, "5678");

        TokenException wrong = assertThrows(TokenException.class, () -> token.attemptLogin(true, USER_PIN));
        assertTrue(wrong instanceof PKCS11Exception);
        assertEquals(PKCS11Message.ErrorCode.WRONG_PIN, PKCS11Message.getErrorMessage(wrong));

        token.unlockUserPin(SO_PIN_HEX, USER_PIN);
        token.attemptLogin(true, USER_PIN);
    }

    @Test
    void ooStatusAndIdentityObjects() throws Exception {
        assertThrows(PKCS11Token.UnknownTokenException.class, () -> token.isActivated());

        token.setPersonalized(USER_PIN);
        assertFalse(token.isActivated());
        token.setAsActivated(USER_PIN);
        assertTrue(token.isActivated());

        token.setIdentity(USER_PIN, "holder-42");
        assertEquals(Optional.of("holder-42"), token.getIdentity());

        token.destroyOOObjects(USER_PIN);
        assertEquals(Optional.empty(), token.getIdentity());
    }

    @Test
    void certificatesOnTheTokenAndTheirUsages() throws Exception {
        List<X509Certificate> certificates = token.listCertificates();
        assertEquals(Arrays.asList(card.certificate), certificates);

        assertEquals(Optional.of(card.certificate), new CertificateService().getAuthenticationCertificate(token));
        assertEquals(new HashSet<>(Arrays.asList(CertificateUtil.KeyUsage.DIGITAL_SIGNATURE,
                CertificateUtil.KeyUsage.NON_REPUDIATION)), CertificateUtil.readKeyUsage(card.certificate));
        assertEquals(new HashSet<>(Arrays.asList(CertificateUtil.ExtendedKeyUsage.clientAuth,
                CertificateUtil.ExtendedKeyUsage.emailProtection)),
                CertificateUtil.readExtendendKeyUsage(card.certificate));
    }
}
