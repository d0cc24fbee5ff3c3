/*
 * Coordinates an activation or unlock flow made of three steps. A start step requests an OTP for
 * the user's token, an authentication step submits the OTP, and a PIN step sets the new PIN. The
 * step controllers are injected by FXML and wired in init: each success callback starts the next
 * step, and each error callback goes to a handler here that shows a translated error with a retry
 * action. The mode given to start decides whether the flow opens on the start step or sends the
 * OTP request at once, and it also shapes cancel and OTP-error handling.
 */
package com.ixlalor.certeurope.trustedkeymanager.controller.activation;

import com.ixlalor.certeurope.framework.client.controller.workflow.AbstractWorkflowController;
import com.ixlalor.certeurope.ra.client.user.model.ContactInfo;
import com.ixlalor.certeurope.trustedkeymanager.ITrustedKeyManagerDelegate;
import com.ixlalor.certeurope.trustedkeymanager.util.exception.ActivationException;

import java.net.URL;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;

public class ActivationController extends AbstractWorkflowController<ITrustedKeyManagerDelegate> {
    private static final Logger LOGGER = LoggerFactory.getLogger(ActivationController.class);
    @FXML
    AnchorPane mainPane;
    @FXML
    StartActivationController startContentController;
    @FXML
    AuthenticationActivationController authenticationActivationContentController;
    @FXML
    PinActivationController pinActivationContentController;
    private Mode mode;
    private static final String OTP_EXPIRED_ERROR = "Expired OTP";
    private static final String OTP_RETRY_ERROR = "Invalid OTP, too many tries";

    /**
     * Order matters here: the mode must be set before init and startWorkflow run, because
     * startWorkflow and the error handlers both read it.
     */
    public void start(ITrustedKeyManagerDelegate delegate, Mode mode) {
        super.start(delegate);
        this.mode = mode;
        init();
        startWorkflow();
    }

    private void init() {
        // Set callbacks
        startContentController.setSuccessCallback(o -> {
            // The contact info was fetched by the start step's OTP request and is handed on so the
            // authentication step can show where the OTP was sent.
            ContactInfo info = startContentController.getInfo();
            authenticationActivationContentController.start(this, info);
        });
        startContentController.setErrorCallback(t -> handleFailedAuthenticationRequest(t));

        authenticationActivationContentController.setSuccessCallback(o -> pinActivationContentController.start(this));
        authenticationActivationContentController.setErrorCallback(t -> handleFailedAuthentication(t));

        pinActivationContentController.setSuccessCallback(o -> handleSuccessfulActivation());
        pinActivationContentController.setErrorCallback(t -> handleFailedPin(t));

        mainPane.setOnKeyPressed(e -> onKeyPressed(e));
    }

    /**
     * Key presses on the main pane go to whichever step is current, and consuming the event keeps
     * it from reaching other handlers.
     */
    private void onKeyPressed(KeyEvent e) {
        getCurrentStep().handleKeyPressed(e);
        e.consume();
    }

    /**
     * In ACTIVATION the user first sees the start step and triggers the request there. In UNLOCK
     * the request is sent at once and the authentication step is shown without waiting for the
     * reply. Any other mode leaves the screen unchanged.
     */
    private void startWorkflow() {
        switch (mode) {
        case ACTIVATION:
            startContentController.start(this);
            break;
        case UNLOCK:
            startContentController.sendAuthRequest(this);
            authenticationActivationContentController.start(this);
            break;
        default:
            break;
        }
    }

    public void switchToActions() {
        delegate.startActions();
    }

    public void initialize(URL location, ResourceBundle resources) {
    }

    /**
     * Cancel leaves the flow for the actions view in UNLOCK mode, and in ACTIVATION it returns to
     * the start step.
     */
    public void handleCancel() {
        if (mode.equals(Mode.UNLOCK)) {
            ITrustedKeyManagerDelegate delegate = getDelegate();
            delegate.startActions();
        }
        else {
            startContentController.start(this);
        }
    }

    private void handleSuccessfulActivation() {
        switchToActions();
        getDelegate().getMainController().showMsg(
                delegate.translate("success"),
                delegate.translate("activation.end"), false);
    }

    private void handleFailedAuthenticationRequest(Throwable t) {
        LOGGER.debug("Handling error while requesting authentication", t);
        String message = delegate.getI18nService().translate(
                "error.authenticationRequestFailed");
        // Retrying a failed OTP request goes back to the start step so the user can trigger it
        // again.
        Runnable callback = () -> {
            startContentController.start(this);
        };
        getDelegate().getMainController()
                .showError(message, Optional.of(callback));
    }

    public void handleFailedAuthentication(Throwable t) {
        LOGGER.debug("Handling error while authenticating", t);
        String message = delegate.translate(
                "error.authenticationFailed");
        // The default retry stays on the authentication step; the branches below may replace both
        // the message and the retry.
        Runnable callback = () -> {
            authenticationActivationContentController.start(this);
        };
        if (Objects.nonNull(t)) {
            if (HttpClientErrorException.class.isInstance(t)) {
                HttpClientErrorException error = HttpClientErrorException.class.cast(t);
                String errorMessage = error.getResponseBodyAsString();
                // Only 401 responses are refined, by searching the response body for a substring.
                // For example, a body containing "Expired OTP" in ACTIVATION mode picks the key
                // error.activation.otpExpired and restarts the whole workflow to get a fresh OTP.
                // An invalid OTP only changes the message and keeps the retry on this step. Other
                // HTTP client errors keep the generic message.
                if (error.getStatusCode().equals(HttpStatus.UNAUTHORIZED)) {
                    if (errorMessage.contains(OTP_EXPIRED_ERROR)) {
                        message = delegate.translate(
                                "error." + (mode.equals(Mode.ACTIVATION) ? "activation" : "unlock") + ".otpExpired");
                        callback = () -> {
                            startWorkflow();
                        };
                    }
                    else if (errorMessage.contains(OTP_RETRY_ERROR)) {
                        message = delegate.translate(
                                "error." + (mode.equals(Mode.ACTIVATION) ? "activation" : "unlock") + ".otpTooManyTries");
                        callback = () -> {
                            startWorkflow();
                        };
                    }
                    else if (errorMessage.contains("Invalid token serial number or OTP")) {
                        message = delegate.translate("error.otpInvalid");
                    }
                }
            }
            else if (ResourceAccessException.class.isInstance(t)) {
                // A ResourceAccessException, raised when the server cannot be reached, gets its
                // own connection message.
                message = delegate.translate("error.otpConnection");
            }
        }
        getDelegate().getMainController()
                .showError(message, Optional.of(callback));
    }

    public void handleFailedPin(Throwable t) {
        LOGGER.debug("Handling error while setting PIN", t);
        String message = delegate.getI18nService().translate(
                "error.activationFailed");
        // Only an ActivationException whose message equals the PINS_MISMATCH code's string form
        // gets the mismatch text; in every case the retry restarts the PIN step.
        if ((t instanceof ActivationException)
                && t.getMessage().equals(ActivationException.ErrorCode.PINS_MISMATCH.toString())) {
            message = delegate.getI18nService()
                    .translate("error.pinMismatch");
        }
        Runnable callback = () -> {
            pinActivationContentController.start(this);
        };
        getDelegate().getMainController()
                .showError(message, Optional.of(callback));
    }

    /**
     * Chosen by the caller of start; it decides the first screen, the cancel target and the error
     * keys' middle part ("activation" or "unlock").
     */
    public enum Mode {
        ACTIVATION, UNLOCK;
    }
}
