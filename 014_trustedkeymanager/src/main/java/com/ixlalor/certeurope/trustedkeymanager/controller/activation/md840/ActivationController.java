/*
 * Drives the three-step setup of a user token: the identity step requests an authentication, the
 * authentication step checks the OTP, and the PIN step sets a new PIN. init wires each step's
 * success callback to start the next step. Each step's error callback shows a translated message
 * whose retry callback reopens a step. The mode set in start picks the first step, the cancel
 * behaviour and some message keys. After the PIN step succeeds, two background tasks fetch the
 * user token and then the user details before the main actions start.
 */
package com.ixlalor.certeurope.trustedkeymanager.controller.activation.md840;

import com.ixlalor.certeurope.framework.client.controller.workflow.AbstractWorkflowController;
import com.ixlalor.certeurope.framework.client.service.ClientScheduledService;
import com.ixlalor.certeurope.ra.client.user.model.ContactInfo;
import com.ixlalor.certeurope.trustedkeymanager.TrustedKeyManagerDelegate;
import com.ixlalor.certeurope.trustedkeymanager.service.impl.StdTokenService;
import com.ixlalor.certeurope.trustedkeymanager.util.exception.ActivationException;

import iaik.pkcs.pkcs11.TokenException;

import java.net.URL;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javafx.fxml.FXML;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;

/**
 * Controller for the main activation page with MD840 smartcard.
 * 
 *
 */
public class ActivationController extends AbstractWorkflowController<TrustedKeyManagerDelegate> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ActivationController.class);

    /**
     * Selects the entry point: ACTIVATION begins at the identity step, while UNLOCK skips it and
     * requests an authentication at once; the mode also picks the cancel behaviour and the expired
     * or too-many-tries message keys.
     */
    public static enum Mode {
        ACTIVATION, UNLOCK;
    }

    /**
     * Matched as substrings of a 401 response body in handleFailedAuthentication; a body
     * containing either one restarts the whole workflow instead of retrying the authentication
     * step.
     */
    private static final String OTP_EXPIRED_ERROR = "Expired OTP";
    private static final String OTP_RETRY_ERROR = "Invalid OTP, too many tries";

    @FXML
    AnchorPane mainPane;

    @FXML
    StartActivationController startContentController;

    @FXML
    AuthenticationActivationController authenticationActivationContentController;

    @FXML
    PinActivationController pinActivationContentController;

    private Mode mode;

    private StdTokenService tokenService;

    /**
     * super.start runs first because init reads the delegate; init wires the callbacks before
     * startWorkflow, so the first step's result already has somewhere to go.
     */
    public void start(final TrustedKeyManagerDelegate delegate, final Mode mode) {
        super.start(delegate);
        this.mode = mode;
        init();
        startWorkflow();
    }

    private void init() {
        tokenService = (StdTokenService) delegate.getServiceManager().getTokenService();

        // The contact info is read only once the start step's request has succeeded, then handed
        // to the authentication step.
        startContentController.setSuccessCallback(o -> {
            final ContactInfo info = startContentController.getInfo();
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
     * Key presses on the main pane go to whichever step is current and are consumed so they do not
     * travel further up the scene.
     */
    private void onKeyPressed(final KeyEvent e) {
        getCurrentStep().handleKeyPressed(e);
        e.consume();
    }

    private void startWorkflow() {
        switch (mode) {
        case ACTIVATION:
            startContentController.start(this);
            break;
        case UNLOCK:
            // In UNLOCK the start step's start is never called, so sendAuthRequest sets its parent
            // itself; the authentication step opens at once, without contact info, while the
            // request is still running.
            startContentController.sendAuthRequest(this);
            authenticationActivationContentController.start(this);
            break;
        default:
            break;
        }
    }

    @Override
    public void initialize(final URL location, final ResourceBundle resources) {
        // Nothing
    }

    @Override
    public void handleCancel() {
        // Cancelling an unlock leaves this workflow and returns to the delegate's actions;
        // cancelling an activation goes back to the identity step.
        if (mode.equals(Mode.UNLOCK)) {
            final TrustedKeyManagerDelegate delegate = getDelegate();
            delegate.startActions();
        } else {
            startContentController.start(this);
        }
    }

    /**
     * Chains two background tasks: fetch the user token, then the user's details; a failure of
     * either goes to tokenService.onGetTokenFailure, together with the start step to return to.
     */
    private void handleSuccessfulActivation() {
        delegate.getMainController().startThrobber();
        final Consumer<Throwable> onGetTokenFailure = e -> tokenService.onGetTokenFailure(e, delegate,
                startContentController, this);
        ClientScheduledService
                .builder(tokenService.getUserTokenSupplier(delegate))
                .onSuccess(
                        t -> {
                            // The token session is logged out once the token is fetched; a logout
                            // failure is only logged and does not stop the chain.
                            try {
                                delegate.getUserToken().get().logout();
                            } catch (final TokenException e) {
                                LOGGER.warn("error while trying to log out");
                            }
                            ClientScheduledService
                                    .builder(tokenService.getUserDetailsSupplier(delegate))
                                    // get user
                                    .onSuccess(
                                            userDetails -> {
                                                // withRenewable gets two branches: the first ends
                                                // the workflow by starting the main actions,
                                                // stopping the throbber and showing the success
                                                // message; the second reopens the identity step.
                                                tokenService
                                                        .withRenewable(
                                                                delegate,
                                                                renwable -> {
                                                                    delegate.getMainController()
                                                                            .startActionsAfterInit();
                                                                    delegate.getMainController().stopThrobber();
                                                                    // display message
                                                                    getDelegate()
                                                                            .getMainController()
                                                                            .showMsg(
                                                                                    delegate.translate("success"),
                                                                                    delegate.translate("activation.end"),
                                                                                    false);
                                                                },
                                                                () -> startContentController.start(this));
                                                // Set right after withRenewable returns, whichever
                                                // branch it took.
                                                tokenService.setLoggedIn(true);
                                            })
                                    .onFailed(onGetTokenFailure).build().run();
                        }).onFailed(onGetTokenFailure).build().run();
    }

    /**
     * A failed OTP request shows a generic message, and its callback reopens the identity step.
     */
    private void handleFailedAuthenticationRequest(final Throwable t) {
        LOGGER.debug("Handling error while requesting authentication", t);
        final String message = delegate.getI18nService()
                .translate("error.authenticationRequestFailed");
        final Runnable callback = () -> {
            startContentController.start(this);
        };
        delegate.getMainController().showError(message, Optional.of(callback));
    }

    /**
     * Defaults to a generic message with a retry of the authentication step; only the cases below
     * change either one.
     */
    public void handleFailedAuthentication(final Throwable t) {
        LOGGER.debug("Handling error while authenticating", t);
        String message = delegate.translate("error.authenticationFailed");
        Runnable callback = () -> authenticationActivationContentController.start(this);

        if (Objects.nonNull(t)) {
            if (HttpClientErrorException.class.isInstance(t)) {
                final HttpClientErrorException error = (HttpClientErrorException) t;
                final String errorMessage = error.getResponseBodyAsString();

                // Only a 401 is inspected, and the checks run in order. Example: in UNLOCK mode, a
                // body containing "Expired OTP" gives the key error.unlock.otpExpired and a
                // callback that reruns startWorkflow, which sends a new authentication request at
                // once.
                if (error.getStatusCode().equals(HttpStatus.UNAUTHORIZED)) {
                    if (errorMessage.contains(OTP_EXPIRED_ERROR)) {
                        message = delegate.translate("error."
                                + (mode.equals(Mode.ACTIVATION) ? "activation" : "unlock") + ".otpExpired");
                        callback = () -> startWorkflow();
                    } else if (errorMessage.contains(OTP_RETRY_ERROR)) {
                        message = delegate.translate("error."
                                + (mode.equals(Mode.ACTIVATION) ? "activation" : "unlock") + ".otpTooManyTries");
                        callback = () -> startWorkflow();
                    } else if (errorMessage.contains("Invalid token serial number or OTP")) {
                        message = delegate.translate("error.otpInvalid");
                    }
                }
            } else if (ResourceAccessException.class.isInstance(t)) {
                message = delegate.translate("error.otpConnection");
            }
        }
        delegate.getMainController().showError(message, Optional.of(callback));
    }

    /**
     * Every PIN error leads back to a fresh PIN step; the message is specific only when the
     * exception's message equals the string form of PINS_MISMATCH, which the PIN step raises when
     * the confirmation differs.
     */
    public void handleFailedPin(final Throwable t) {
        LOGGER.debug("Handling error while setting PIN", t);
        String message = delegate.getI18nService().translate("error.activationFailed");
        if (t instanceof ActivationException) {
            if (t.getMessage().equals(ActivationException.ErrorCode.PINS_MISMATCH.toString())) {
                message = delegate.getI18nService().translate("error.pinMismatch");
            }
        }
        final Runnable callback = () -> {
            pinActivationContentController.start(this);
        };
        delegate.getMainController().showError(message, Optional.of(callback));
    }
}
