/*
 * Launches the program against a port with nothing listening and with empty trust stores. It polls
 * the window until the message pane shows the connection-failure title, then checks the message
 * and that the insertion view is in front. The static helpers start the JavaFX toolkit, open the
 * program in a new Stage and run code on the JavaFX thread; RenewalAndDiagnosticTest uses them
 * too. closeWindow closes the window and clears the properties after each test.
 */
package com.ixlalor.certeurope.trustedkeymanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Starts the program with no RA server (and no trusted card): the window shows the insertion view and the
 * connection error. Needs a display (xvfb-run).
 */
class TrustedKeyManagerStartTest {

    private Stage stage;

    @Test
    void startWithoutServerShowsInsertionViewAndConnectionError() throws Exception {
        // Binding port 0 yields a free port, and the socket closes when the try block ends, so
        // nothing listens there.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("tkm.server.url", "https://localhost:" + socket.getLocalPort());
        }
        // empty trust stores: no card chains to a trusted CA
        System.setProperty("tkm.trustStorePath", emptyTrustStore("ra-truststore.jks"));
        System.setProperty("tkm.token.trustStorePath", emptyTrustStore("token-truststore.jks"));
        stage = startProgram(new TrustedKeyManager());

        // The expected texts come from the French bundle, so these checks hold only if the window
        // shows French texts.
        ResourceBundle texts = ResourceBundle.getBundle("i18n/Application", Locale.FRANCE);
        String title = null;
        // title starts as null, so the loop reads it at least once; it reads it on the JavaFX
        // thread up to 150 times, 200 ms apart.
        for (int i = 0; i < 150 && !texts.getString("error.cannotConnectWithServer").equals(title); i++) {
            Thread.sleep(200);
            title = onFxThread(() -> ((Label) stage.getScene().lookup("#msgPane").lookup("#title")).getText());
        }
        assertEquals(texts.getString("error.cannotConnectWithServer"), title);
        assertEquals(texts.getString("error.plsRelaunchTKM"),
                onFxThread(() -> ((Label) stage.getScene().lookup("#msgPane").lookup("#msg")).getText()));
        assertTrue(onFxThread(() -> isFrontScreen(stage.getScene().lookup("#help"))),
                "the insertion view is the front view");
    }

    /** true if the view holding this node is in front of every other opaque view. */
    static boolean isFrontScreen(Node node) {
        // Climbs to the ancestor whose parent is a StackPane and takes that ancestor as the view,
        // so the node must lie under a StackPane.
        Node view = node;
        while (!(view.getParent() instanceof StackPane)) {
            view = view.getParent();
        }
        Parent views = view.getParent();
        // Children are scanned from last to first, and the first one with the "screen" style class
        // decides. With children [a(screen), b(screen), c], c is skipped and the result is true
        // only for a node inside b; with no screen at all, the result is false.
        for (int i = views.getChildrenUnmodifiable().size() - 1; i >= 0; i--) {
            Node front = views.getChildrenUnmodifiable().get(i);
            if (front.getStyleClass().contains("screen")) {
                return front == view;
            }
        }
        return false;
    }

    private static String emptyTrustStore(String name) throws Exception {
        Path file = Paths.get("target", "start-test", name);
        Files.createDirectories(file.getParent());
        KeyStore store = KeyStore.getInstance("JKS");
        store.load(null, null);
        try (OutputStream out = Files.newOutputStream(file)) {
            store.store(out, "changeit".toCharArray());
        }
        return file.toString();
    }

    /** Starts the JavaFX toolkit once for the test JVM; closing a window does not end it. */
    static void startToolkit() {
        try {
            // Platform.startup throws IllegalStateException when the toolkit is already running,
            // for example when another test class started it.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // the JavaFX toolkit is already running
        }
        // Without this, closing the last window would end the toolkit, and later tests could not
        // open windows.
        Platform.setImplicitExit(false);
    }

    /** The program started in a new window, as the JavaFX launcher starts it. */
    static Stage startProgram(TrustedKeyManager program) throws Exception {
        startToolkit();
        return onFxThread(() -> {
            Stage stage = new Stage();
            program.start(stage);
            return stage;
        });
    }

    /**
     * Must not be called from the JavaFX thread, because get would block the very thread that has
     * to run the action and would then time out. An error from the action reaches the caller
     * wrapped in ExecutionException.
     */
    static <T> T onFxThread(java.util.concurrent.Callable<T> action) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(action.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(60, TimeUnit.SECONDS);
    }

    @AfterEach
    void closeWindow() throws Exception {
        if (stage != null) {
            onFxThread(() -> {
                stage.close();
                return null;
            });
        }
        System.clearProperty("tkm.server.url");
        System.clearProperty("tkm.trustStorePath");
        System.clearProperty("tkm.token.trustStorePath");
    }
}
