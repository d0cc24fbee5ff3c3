/*
 * Runs the client framework's PKCS#11 operations against one SoftHSM2 token made once in
 * loadModule. The static card, service and token are shared by every test in this class, so a test
 * that changes the token has to put it back. The PIN tests return the user PIN to USER_PIN, and
 * the OO test destroys the objects it created. The event-service test runs its calls on the JavaFX
 * thread through onFxThread and waits on CompletableFutures with a 10-second limit.
 */
package com.ixlalor.certeurope.framework.client.smartcard;

import static com.ixlalor.certeurope.framework.client.smartcard.SoftHsmTestUtil.SO_PIN_HEX;
import static com.ixlalor.certeurope.framework.client.smartcard.SoftHsmTestUtil.USER_PIN;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlalor.certeurope.framework.client.service.CertificateService;
import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.event.PKCS11EventService;
import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.service.PKCS11Service;
import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.IPKCS11Token;
import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.PKCS11Token;
import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.PKCS11TokenPrepersonalizationParams;
import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.idprimemd840.PKCS11TokenIDPrimeMD840;
import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.pinpolicy.IPinPolicy;
import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.pinpolicy.IPinPolicyProvider;
import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.template.KeyRole;
import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.utils.PKCS11Message;
import com.ixlalor.certeurope.framework.client.smartcard.service.SmartCardService;
import com.ixlalor.certeurope.framework.client.utils.CertificateUtil;
import com.ixlalor.certeurope.framework.crypto.utils.KeyAlgorithm;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.ECDSAPublicKey;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The PKCS#11 jobs of the client framework on a SoftHSM2 token: module, token list, PINs, OO status objects,
 * certificates, key pairs, slot event service.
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
        // The token object is fetched once for the test slot and reused by every test.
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
        // Changes the PIN, then proves it with a login using the new PIN, 5678.
        token.changeUserPin(USER_PIN, "5678");
        token.attemptLogin(true, "5678");

        // The old USER_PIN is now wrong. PKCS11Message must map the PKCS#11 error to WRONG_PIN.
        TokenException wrong = assertThrows(TokenException.class, () -> token.attemptLogin(true, USER_PIN));
        assertTrue(wrong instanceof PKCS11Exception);
        assertEquals(PKCS11Message.ErrorCode.WRONG_PIN, PKCS11Message.getErrorMessage(wrong));

        // Unblocking with the SO PIN in hexadecimal form sets the user PIN back to USER_PIN, which
        // restores the state the other tests log in with.
        token.unlockUserPin(SO_PIN_HEX, USER_PIN);
        token.attemptLogin(true, USER_PIN);
    }

    @Test
    void failedUnlockOrPrepersonalizationGivesTheSlotBackInUtf8() throws Exception {
        // Any hexadecimal SO PIN that differs from SO_PIN_HEX makes the unlock and the
        // prepersonalisation fail.
        String wrongSoPin = "3030303030303030";
        assertThrows(TokenException.class, () -> token.unlockUserPin(wrongSoPin, USER_PIN));
        // After the failed unlock, a fresh logged session must still report UTF-8 encoding. The
        // one-byte-per-char mode used for hexadecimal PINs must therefore not outlive the failure.
        assertTrue(token.executeLoggedAction(Session::isSetUtf8Encoding, true, USER_PIN));

        // The prepersonalisation parameters start with the wrong SO PIN, so it fails. The same
        // UTF-8 check then follows.
        assertThrows(TokenException.class, () -> token.prepersonalize(
                new PKCS11TokenPrepersonalizationParams(wrongSoPin, SO_PIN_HEX, "000000", "000000", LABEL)));
        assertTrue(token.executeLoggedAction(Session::isSetUtf8Encoding, true, USER_PIN));
    }

    @Test
    void md840SignPinIsOfSixDigitsAtLeast() {
        // The token must also act as an IPinPolicyProvider. Its signing-PIN policy refuses a
        // five-digit PIN and generates PINs made only of digits.
        IPinPolicy policy = ((IPinPolicyProvider) token).getSignPinPolicy();
        assertFalse(policy.validate("12345"));
        assertTrue(policy.generate().chars().allMatch(Character::isDigit));
    }

    @Test
    void ecKeyPairOnTheToken() throws Exception {
        // the key pair generation logs in with the card's default PIN
        token.changeUserPin(USER_PIN, PKCS11TokenIDPrimeMD840.DEFAULT_PIN);
        try {
            // Generates a P-256 key pair with the STANDARD role. The public key object must be an
            // ECDSA key.
            assertTrue(token.generateKeyPair(KeyAlgorithm.P256, KeyRole.STANDARD).getPublicKey()
                    instanceof ECDSAPublicKey);
        } finally {
            // Runs in finally, so USER_PIN comes back even when generation fails, and later tests
            // can still log in.
            token.changeUserPin(PKCS11TokenIDPrimeMD840.DEFAULT_PIN, USER_PIN);
        }
    }

    @Test
    void eventServiceStartsAgainAfterAStopAndFailsWithTheModulesError() throws Exception {
        CompletableFuture<Throwable> failure = new CompletableFuture<>();
        // Overriding handleError turns the service's asynchronous error into a completed future
        // that the test can wait on.
        PKCS11EventService events = new PKCS11EventService() {
            @Override
            protected void handleError() {
                failure.complete(getException());
            }
        };
        events.init(SoftHsmTestUtil.module());
        try {
            // The JavaFX toolkit can be started only once per JVM. When it is already running, the
            // exception is ignored and the running toolkit is used.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // the JavaFX toolkit is already running
        }
        // Start, stop and start again on the FX thread checks that the service can be restarted
        // after a stop.
        onFxThread(() -> {
            events.startService();
            events.stopService();
            events.startService();
        });
        try {
            // SoftHSM2 does not wait for slot events (CKR_FUNCTION_NOT_SUPPORTED)
            assertTrue(failure.get(10, TimeUnit.SECONDS) instanceof PKCS11Exception);
        } finally {
            // The service is stopped in finally, so a failed assertion leaves no service running
            // for later tests.
            onFxThread(events::stopService);
        }
    }

    @Test
    void pkcs11ObserverAddedAndRemovedBeforeAnyCard() {
        // Adding and then removing the service as its own observer must not throw while no card
        // has been seen.
        SmartCardService smartCards = new SmartCardService();
        smartCards.addPKCS11Observer(smartCards);
        smartCards.removePKCS11Observer(smartCards);
    }

    private static void onFxThread(Runnable action) throws Exception {
        CompletableFuture<Void> done = new CompletableFuture<>();
        // The action runs on the FX thread. A RuntimeException it throws is passed to the future,
        // so get rethrows it wrapped in an ExecutionException.
        Platform.runLater(() -> {
            try {
                action.run();
                done.complete(null);
            } catch (RuntimeException e) {
                done.completeExceptionally(e);
            }
        });
        // Waits at most 10 seconds. An Error thrown by the action never completes the future, so
        // it surfaces as a TimeoutException.
        done.get(10, TimeUnit.SECONDS);
    }

    @Test
    void ooStatusAndIdentityObjects() throws Exception {
        // Before any status object exists, asking for activation fails with UnknownTokenException
        // rather than returning false.
        assertThrows(PKCS11Token.UnknownTokenException.class, () -> token.isActivated());

        // Marking the token as personalised creates the status without activating it.
        // setAsActivated then turns it on.
        token.setPersonalized(USER_PIN);
        assertFalse(token.isActivated());
        token.setAsActivated(USER_PIN);
        assertTrue(token.isActivated());

        token.setIdentity(USER_PIN, "holder-42");
        assertEquals(Optional.of("holder-42"), token.getIdentity());

        // Destroying the OO objects removes the identity as well, leaving the token as the other
        // tests expect.
        token.destroyOOObjects(USER_PIN);
        assertEquals(Optional.empty(), token.getIdentity());
    }

    @Test
    void certificatesOnTheTokenAndTheirUsages() throws Exception {
        List<X509Certificate> certificates = token.listCertificates();
        // The token holds exactly the one certificate imported by SoftHsmTestUtil.
        assertEquals(Arrays.asList(card.certificate), certificates);

        // CertificateService must pick that certificate as the authentication certificate. The
        // usage sets read back must equal the extensions written by importKeyAndCertificate.
        assertEquals(Optional.of(card.certificate), new CertificateService().getAuthenticationCertificate(token));
        assertEquals(new HashSet<>(Arrays.asList(CertificateUtil.KeyUsage.DIGITAL_SIGNATURE,
                CertificateUtil.KeyUsage.NON_REPUDIATION)), CertificateUtil.readKeyUsage(card.certificate));
        assertEquals(new HashSet<>(Arrays.asList(CertificateUtil.ExtendedKeyUsage.clientAuth,
                CertificateUtil.ExtendedKeyUsage.emailProtection)),
                CertificateUtil.readExtendendKeyUsage(card.certificate));
    }
}
