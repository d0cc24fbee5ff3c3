package com.ixlalor.certeurope.trustedkeymanager;

import static com.ixlalor.certeurope.trustedkeymanager.TrustedKeyManagerStartTest.isFrontScreen;
import static com.ixlalor.certeurope.trustedkeymanager.TrustedKeyManagerStartTest.onFxThread;
import static com.ixlalor.certeurope.trustedkeymanager.TrustedKeyManagerStartTest.startProgram;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import stubs.card.VirtualCard;

/**
 * The virtual MD840 card (its token made by stubs/start-card.sh, not yet activated) put into the reader while the
 * program runs, then taken out: PC/SC and the middleware's slot events route it to the activation start view, its
 * removal brings back the insertion view. Needs the card infrastructure and a display (xvfb-run).
 */
@Tag("card")
class CardInsertionTest {

    private Stage stage;

    @Test
    void insertedCardIsRoutedToActivationAndItsRemovalBackToInsertion() throws Exception {
        Properties card = new Properties();
        try (InputStream in = Files.newInputStream(Paths.get("stubs", "work", "card.properties"))) {
            card.load(in);
        }
        // Takes out the card that start-card.sh keeps in the reader, so the program starts on the
        // insertion view. The @AfterEach puts it back even when the test fails.
        cardScript("stop");
        // This binds a free local port and closes it at once, so the server URL points at a port
        // with no RA behind it. This test needs no RA.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("tkm.server.url", "https://localhost:" + socket.getLocalPort());
        }
        stage = startProgram(new TrustedKeyManager());
        assertTrue(waitFor(() -> isFrontScreen(stage.getScene().lookup("#help"))), "insertion view");

        // Opening the virtual card inserts it into the reader. Closing it at the end of this block
        // is the removal that the last assertion waits for.
        try (VirtualCard md840 = new VirtualCard(VirtualCard.Type.MD840, "127.0.0.1", VirtualCard.DEFAULT_PORT,
                card.getProperty("token.serial"))) {
            // the MD840 activation (whose steps hold the OTP field) in front; it opens on its start step
            assertTrue(waitFor(() -> isFrontScreen(stage.getScene().lookup("#otpField"))), "MD840 activation view");
        }
        assertTrue(waitFor(() -> isFrontScreen(stage.getScene().lookup("#help"))), "insertion view after removal");
    }

    /**
     * Runs the condition on the FX thread up to 150 times, 200 ms apart, so it gives up after
     * about 30 s.
     */
    static boolean waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 150; i++) {
            if (onFxThread(condition)) {
                return true;
            }
            Thread.sleep(200);
        }
        return false;
    }

    /** stubs/start-card.sh: the card it keeps in the reader goes out for this test and back in after it. */
    static void cardScript(String... arguments) throws Exception {
        List<String> command = new ArrayList<>(List.of("bash", "stubs/start-card.sh"));
        command.addAll(List.of(arguments));
        // A non-zero exit of the script fails the test, since later steps depend on the card state
        // the script left.
        assertTrue(new ProcessBuilder(command).inheritIO().start().waitFor() == 0);
    }

    @AfterEach
    void closeWindowAndPutTheCardBack() throws Exception {
        if (stage != null) {
            onFxThread(() -> {
                stage.close();
                return null;
            });
        }
        System.clearProperty("tkm.server.url");
        cardScript("insert");
    }
}
