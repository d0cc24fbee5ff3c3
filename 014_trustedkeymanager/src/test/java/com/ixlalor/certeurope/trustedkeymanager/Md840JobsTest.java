/*
 * Runs five ordered tests that share one window, one RA server and one card for the whole class.
 * Each test starts from the card state the previous one left (activated, PIN changed, renewal
 * saved), so they pass only in @Order order. The RA's logger feeds two appenders: RA_LOG keeps
 * every event for reading OTPs and checking RA steps, and RENEW_REQUEST_WATCH probes the FX thread
 * while the RA answers the renewal's request. Helpers find nodes in the front view, wait with
 * waitFor (up to 150 polls 200 ms apart), fire buttons and close message dialogs, all on the FX
 * thread.
 */
package com.ixlalor.certeurope.trustedkeymanager;

import static com.ixlalor.certeurope.trustedkeymanager.CardInsertionTest.cardScript;
import static com.ixlalor.certeurope.trustedkeymanager.CardInsertionTest.waitFor;
import static com.ixlalor.certeurope.trustedkeymanager.TrustedKeyManagerStartTest.onFxThread;
import static com.ixlalor.certeurope.trustedkeymanager.TrustedKeyManagerStartTest.startProgram;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlalor.certeurope.trustedkeymanager.service.impl.StdTokenService;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;
import ch.qos.logback.core.read.ListAppender;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.slf4j.LoggerFactory;

import stubs.ra.RaServer;

/**
 * The MD840 jobs in the started program, one after the other on a fresh card (stubs/start-card.sh) and the RA
 * stand-in: activation, login, change of PIN, unlock of a locked PIN. The user's clicks are fired on the views in
 * front; the OTPs are taken from the RA's log. Needs the card infrastructure and a display (xvfb-run).
 */
@Tag("card")
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class Md840JobsTest {

    /**
     * The French bundle, so expected messages match the views' texts.
     */
    static final ResourceBundle TEXTS = ResourceBundle.getBundle("i18n/Application", Locale.FRANCE);

    /**
     * Static so the class-level setup and teardown, and IasActivationTest, share them.
     */
    static Stage stage;
    static TrustedKeyManager program;
    static RaServer ra;
    /**
     * Filled on the RA's threads and read by the test thread; logback's doAppend is synchronized
     * on the appender, so reading under the RA_LOG lock excludes appends.
     */
    static final ListAppender<ILoggingEvent> RA_LOG = new ListAppender<>();
    /** Each time the RA answers the renewal's saved request: whether the window ran a task meanwhile. */
    static final List<Boolean> WINDOW_FREE_DURING_RENEW_REQUEST = new ArrayList<>();
    /**
     * Logback calls append on the thread that logs, so the RA's request waits here. A task queued
     * with runLater only runs if the FX thread is free. await gives false after 5 seconds, and
     * that false is recorded.
     */
    static final AppenderBase<ILoggingEvent> RENEW_REQUEST_WATCH = new AppenderBase<>() {
        @Override
        protected void append(ILoggingEvent event) {
            // The prefix of the RA's log line for the GET of the saved renewal request.
            if (event.getFormattedMessage().startsWith("GET /user/token/token-request/renew-request")) {
                CountDownLatch ran = new CountDownLatch(1);
                Platform.runLater(ran::countDown);
                try {
                    WINDOW_FREE_DURING_RENEW_REQUEST.add(ran.await(5, TimeUnit.SECONDS));
                } catch (InterruptedException e) {
                    // The interrupt flag is restored and nothing is recorded.
                    Thread.currentThread().interrupt();
                }
            }
        }
    };

    @BeforeAll
    static void startFreshCardRaAndProgram() throws Exception {
        startCardRaAndProgram();
    }

    /** A fresh card of this kind (start-card.sh option), the RA stand-in on free ports, the program's window. */
    static void startCardRaAndProgram(String... cardOptions) throws Exception {
        // No option or "--ias" makes the card; cardScript asserts the script's exit code is 0.
        cardScript(cardOptions);
        // An unstarted appender drops events, so both are started before being added.
        RA_LOG.start();
        Logger raLogger = (Logger) LoggerFactory.getLogger(RaServer.class);
        // INFO, so the OTP and status lines reach the appenders whatever level is configured.
        raLogger.setLevel(Level.INFO);
        raLogger.addAppender(RA_LOG);
        RENEW_REQUEST_WATCH.start();
        raLogger.addAppender(RENEW_REQUEST_WATCH);
        // Port 0 asks for a free port; getPort reads it back for the program's server URL, which
        // is set before the program is created.
        ra = RaServer.start("--port", "0"); // the CRL on its usual port, the card certificate's distribution point
        System.setProperty("tkm.server.url", "https://localhost:" + ra.getPort());
        program = new TrustedKeyManager();
        stage = startProgram(program);
        assertTrue(waitFor(() -> shown("#activate") != null), "activation start view");
    }

    @Test
    @Order(1)
    void activationSendsAnOtpSetsTheNewPinAndOpensTheDashboard() throws Exception {
        // A fresh card first shows the activation start; #help2 shows the code contact masked.
        click("#activate");
        assertTrue(waitFor(() -> shown("#otpField") != null), "OTP view");
        assertEquals("hol*************org", text("#help2"));
        // An appended digit makes a wrong OTP; the RA's last OTP then passes.
        enterOtp(otp() + "1");
        assertMessage(TEXTS.getString("error.otpInvalid"));
        enterOtp(otp());

        // "1234" is refused as weak at once; "1479" then "1480" give the mismatch; the matching
        // pair "1479", "1479" ends the activation.
        enterPin("1234");
        assertTrue(waitFor(() -> TEXTS.getString("error.invalidPinFormat").equals(text("#info"))), "weak PIN");
        enterPin("1479");
        enterPin("1480");
        assertMessage(TEXTS.getString("error.pinMismatch"));
        enterPin("1479");
        enterPin("1479");
        assertMessage(TEXTS.getString("activation.end"));
        assertEquals(TEXTS.getString("action.status.ready").toUpperCase(), text("#status"));
        assertTrue(waitFor(() -> raLogged("status ISSUED -> ACTIVATED")), "activated at the RA");
    }

    @Test
    @Order(2)
    void loginShowsTheTriesLeftThenTheUserDetails() throws Exception {
        // Reinsertion forces a new login; one wrong PIN leaves 4 tries shown.
        reinsertCard();
        enterPin("2222");
        assertMessage(MessageFormat.format(TEXTS.getString("error.invalidPin"), 4));
        enterPin("1479");
        assertTrue(waitFor(() -> shown("#renew") != null), "dashboard, renewable");
        // The login loaded the user's details into the token service.
        assertNotNull(((StdTokenService) program.getServiceManager().getTokenService()).getUserDetails());
    }

    @Test
    @Order(3)
    void renewRequestIsSavedAtTheRaBeforeTheContract() throws Exception {
        click("#renew");
        click("#ok"); // the holder and company shown are right
        click(".button", TEXTS.getString("renew.next"));
        assertTrue(waitFor(() -> shown("#otp") != null), "renewal form, codes' contact to choose");
        // The combo's selection changes on the FX thread; the first contact is chosen.
        onFxThread(() -> {
            ((ComboBox<?>) shown("#otp")).getSelectionModel().select(0);
            return null;
        });
        nextOnRenewalForm();
        assertTrue(waitFor(() -> shown("#accept") != null), "contract view");
        // The RA saved the request before the contract view showed.
        assertTrue(raLogged("renew request"), "renew request saved at the RA");
        click(".button", TEXTS.getString("msg.cancel"));
        assertTrue(waitFor(() -> shown("#renew") != null), "dashboard");
    }

    @Test
    @Order(4)
    void changedPinSignsTheRenewalLogsInAndTheOldOneNoLonger() throws Exception {
        // The PIN change asks for the old PIN, the new one, then the new one again.
        reinsertCard(); // a new login: the RA's renewal status is now RENEW_TO_SIGN
        enterPin("1479");
        click("#changePin");
        enterPin("1479");
        enterPin("2580");
        enterPin("2580");
        assertMessage(TEXTS.getString("action.pin.end"));

        // the saved request in the read-only form, then the contract signed with the card's new PIN
        click("#renew");
        click("#ok");
        // Exactly one renewal request GET so far, answered while the FX thread ran the probe:
        // List.of(true).
        assertEquals(List.of(true), WINDOW_FREE_DURING_RENEW_REQUEST, "the window answers while the RA sends it");
        click(".button", TEXTS.getString("renew.next"));
        // With a saved request, the contact is shown as text and the #otp combo is absent.
        assertTrue(waitFor(() -> shown("#otp") == null && text("#otpContact") != null
                && !text("#otpContact").isEmpty()), "codes' contact, no choice");
        nextOnRenewalForm();
        click("#accept");
        click("#sign");
        assertTrue(waitFor(() -> shown("#end") != null), "contract signed and sent");
        assertTrue(raLogged("signature valid"), "the RA's check of the signed contract");

        // The old PIN is now refused with 4 tries left, and the new one logs in.
        reinsertCard();
        enterPin("1479");
        assertMessage(MessageFormat.format(TEXTS.getString("error.invalidPin"), 4));
        enterPin("2580");
        assertTrue(waitFor(() -> shown("#changePin") != null), "dashboard after login with the new PIN");
    }

    /** Scrolls the renewal form to its end (which enables its next button), goes on and confirms the sending. */
    private static void nextOnRenewalForm() throws Exception {
        assertTrue(waitFor(() -> shown("#scrollPane") != null), "renewal form");
        onFxThread(() -> {
            ScrollPane form = (ScrollPane) shown("#scrollPane");
            // Scrolled to the bottom by setting the value to the maximum.
            form.setVvalue(form.getVmax());
            return null;
        });
        click("#next");
        assertMessage(TEXTS.getString("renew.information"));
    }

    @Test
    @Order(5)
    void lockedPinIsUnlockedWithAnOtpAndANewPin() throws Exception {
        reinsertCard();
        // Five wrong PINs show 4, 3, 2, 1 and 0 tries left; the sixth reports the lock. The
        // previous test's good login reset the count.
        for (int tries = 4; tries >= 0; tries--) {
            enterPin("2222");
            assertMessage(MessageFormat.format(TEXTS.getString("error.invalidPin"), tries));
        }
        enterPin("2222");
        assertMessage(TEXTS.getString("error.lockedPin"));
        assertTrue(waitFor(() -> shown("#unlock") != null), "unlock button");
        assertEquals(TEXTS.getString("action.status.locked").toUpperCase(), text("#status"));
        click("#unlock");
        assertMessage(TEXTS.getString("action.unlock.confirmMsg"));
        assertTrue(waitFor(() -> shown("#otpField") != null), "OTP view");
        enterOtp(otp());
        enterPin("3691");
        enterPin("3691");
        assertMessage(TEXTS.getString("activation.end"));
        assertEquals(TEXTS.getString("action.status.ready").toUpperCase(), text("#status"));
    }

    /** The node of this selector (and text, if not null) in the views in front (no view or dialog over it), or null. */
    static Node shown(String selector, String text) throws Exception {
        // Matches from the root: the first node that is in front and, when text is given, shows
        // that exact text, or null.
        Callable<Node> lookup = () -> stage.getScene().getRoot().lookupAll(selector).stream()
                .filter(node -> inFront(node) && (text == null || text.equals(textOf(node)))).findFirst().orElse(null);
        // Helpers call this both inside FX callables and from the test thread, so it runs the
        // lookup directly on the FX thread and otherwise hands it to onFxThread.
        return Platform.isFxApplicationThread() ? lookup.call() : onFxThread(lookup);
    }

    static Node shown(String selector) throws Exception {
        return shown(selector, null);
    }

    private static boolean inFront(Node node) {
        // Climbs from the node to the root. It fails if the node or any ancestor is hidden, or if
        // a visible later sibling, drawn above it, has the "screen" or "overlay" class. Example: a
        // parent holding [insertion, activation] with the activation visible and marked "screen"
        // hides the insertion view.
        for (Node n = node; n.getParent() != null; n = n.getParent()) {
            List<Node> siblings = n.getParent().getChildrenUnmodifiable();
            if (!n.isVisible() || siblings.subList(siblings.indexOf(n) + 1, siblings.size()).stream()
                    .anyMatch(above -> above.isVisible() && (above.getStyleClass().contains("screen")
                            || above.getStyleClass().contains("overlay")))) {
                return false;
            }
        }
        return true;
    }

    private static String textOf(Node node) {
        // Only Labeled and Text nodes give a text; any other node gives null and fails a text
        // match.
        return node instanceof Labeled ? ((Labeled) node).getText()
                : node instanceof Text ? ((Text) node).getText() : null;
    }

    static String text(String selector) throws Exception {
        Node node = shown(selector);
        return node == null ? null : textOf(node);
    }

    /** Fires the button in front once it is enabled (a disabled button ignores fire()). */
    static void click(String selector, String text) throws Exception {
        // The node is looked up again on each poll and when fired, so a view rebuilt meanwhile is
        // still found.
        assertTrue(waitFor(() -> shown(selector, text) != null && !shown(selector, text).isDisabled()),
                selector + " " + text);
        onFxThread(() -> {
            ((ButtonBase) shown(selector, text)).fire();
            return null;
        });
    }

    static void click(String selector) throws Exception {
        click(selector, null);
    }

    /** Waits for the dialog with this message and closes it with OK. */
    static void assertMessage(String message) throws Exception {
        // The dialog's message and OK button must both be in front before the inner Text node is
        // checked.
        assertTrue(waitFor(() -> message.equals(text("#msg")) && shown("#ok") != null), message);
        // shown whole, on as many lines as it needs (a cut text ends with "...")
        assertTrue(waitFor(() -> message.equals(((Text) shown("#msg").lookup(".text")).getText())), "whole " + message);
        click("#ok");
    }

    /** Types the PIN on the shuffled keyboard in front, then validates it. */
    static void enterPin(String pin) throws Exception {
        // Keys are matched by their digit text, since their positions change.
        for (char digit : pin.toCharArray()) {
            click(".key", String.valueOf(digit));
        }
        click(".button", TEXTS.getString("keyboard.validate"));
    }

    private static void enterOtp(String otp) throws Exception {
        // The OTP is set on the FX thread, then the validate button is fired.
        onFxThread(() -> {
            ((TextField) shown("#otpField")).setText(otp);
            return null;
        });
        click("#validateButton");
    }

    /** The last OTP that the RA "sent". */
    private static String otp() {
        // The last "OTP for token" event wins; its second argument is the OTP. getMessage is the
        // raw pattern, so the prefix match ignores the arguments; get() throws if no OTP was
        // logged.
        synchronized (RA_LOG) {
            return RA_LOG.list.stream().filter(e -> e.getMessage().startsWith("OTP for token"))
                    .reduce((first, last) -> last).get().getArgumentArray()[1].toString();
        }
    }

    /**
     * The formatted message, so text from the arguments is matched too.
     */
    static boolean raLogged(String text) {
        synchronized (RA_LOG) {
            return RA_LOG.list.stream().anyMatch(e -> e.getFormattedMessage().contains(text));
        }
    }

    private static void reinsertCard() throws Exception {
        // Waits until the insertion view shows before inserting again, so the program has seen the
        // removal.
        cardScript("stop");
        assertTrue(waitFor(() -> shown("#help") != null), "insertion view");
        cardScript("insert");
    }

    @AfterAll
    static void stopAndRenewTheCard() throws Exception {
        // stage is null if setup failed before the window started.
        if (stage != null) {
            onFxThread(() -> {
                stage.close();
                return null;
            });
        }
        ra.stop();
        System.clearProperty("tkm.server.url");
        // No option: the default card is made again for the classes run later.
        cardScript();
    }
}
