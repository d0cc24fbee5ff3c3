/*
 * Runs the IAS-ECC activation through Md840JobsTest's static setup, helpers and teardown. The
 * teardown also makes the default card again for later classes. Its one test logs in with the PIN
 * read from card.properties and must reach the dashboard with the ready status. The change-PIN
 * button must be absent, and the RA must log the activation. The stage, RA server and log
 * appenders are static fields of the other class, so the two classes can't run at the same time.
 */
package com.ixlalor.certeurope.trustedkeymanager;

import static com.ixlalor.certeurope.trustedkeymanager.CardInsertionTest.waitFor;
import static com.ixlalor.certeurope.trustedkeymanager.Md840JobsTest.TEXTS;
import static com.ixlalor.certeurope.trustedkeymanager.Md840JobsTest.click;
import static com.ixlalor.certeurope.trustedkeymanager.Md840JobsTest.enterPin;
import static com.ixlalor.certeurope.trustedkeymanager.Md840JobsTest.raLogged;
import static com.ixlalor.certeurope.trustedkeymanager.Md840JobsTest.shown;
import static com.ixlalor.certeurope.trustedkeymanager.Md840JobsTest.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/**
 * The IAS-ECC activation in the started program, on a fresh IAS-ECC card (stubs/start-card.sh --ias) and the RA
 * stand-in; the MD840 card is made again afterwards. Needs the card infrastructure and a display (xvfb-run).
 */
@Tag("card")
class IasActivationTest {

    @BeforeAll
    static void startIasCardRaAndProgram() throws Exception {
        // The option goes to the card script, so a fresh card of that kind exists before the RA
        // and the window start.
        Md840JobsTest.startCardRaAndProgram("--ias");
    }

    @Test
    void loginWithTheDeliveredPinActivatesTheCardAndCommitsItAtTheRa() throws Exception {
        // Read after the setup's card script ran, so it describes the card just made; user.pin is
        // used as is, with no OTP step.
        Properties card = new Properties();
        try (InputStream in = Files.newInputStream(Paths.get("stubs", "work", "card.properties"))) {
            card.load(in);
        }
        click("#activate");
        enterPin(card.getProperty("user.pin"));
        assertTrue(waitFor(() -> shown("#renew") != null), "dashboard");
        // The status label shows the bundle text upper-cased.
        assertEquals(TEXTS.getString("action.status.ready").toUpperCase(), text("#status"));
        assertNull(shown("#changePin"), "no change of PIN on an IAS-ECC card");
        // Waited for, since the RA may log the activation after the dashboard appears.
        assertTrue(waitFor(() -> raLogged("status ISSUED -> ACTIVATED")), "activated at the RA");
    }

    @AfterAll
    static void stopAndRenewTheMd840Card() throws Exception {
        Md840JobsTest.stopAndRenewTheCard();
    }
}
