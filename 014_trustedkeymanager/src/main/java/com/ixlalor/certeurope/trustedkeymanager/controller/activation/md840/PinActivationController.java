/*
 * Collects a new PIN twice on an on-screen keyboard and, when both entries match, applies it to
 * the user token in a background task. The first entry is stored in the shared token service, and
 * the confirm flag turns the next validation into a comparison. A mismatch clears both and reports
 * PINS_MISMATCH to the parent. The unlock call is told whether the token is not yet activated, and
 * only in that case is the activation committed afterwards. Success and error both stop the
 * throbber before the base class handles them.
 */
package com.ixlalor.certeurope.trustedkeymanager.controller.activation.md840;

import com.google.common.base.Throwables;
import com.ixlalor.certeurope.framework.client.controller.workflow.AbstractWorkflowStepController;
import com.ixlalor.certeurope.framework.client.service.ClientScheduledService;
import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.IPKCS11Token;
import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.PKCS11Token;
import com.ixlalor.certeurope.trustedkeymanager.TrustedKeyManagerDelegate;
import com.ixlalor.certeurope.trustedkeymanager.controller.util.KeyboardController;
import com.ixlalor.certeurope.trustedkeymanager.controller.util.StepController;
import com.ixlalor.certeurope.trustedkeymanager.service.ActivationService;
import com.ixlalor.certeurope.trustedkeymanager.service.impl.StdTokenService;
import com.ixlalor.certeurope.trustedkeymanager.util.exception.ActivationException;

import iaik.pkcs.pkcs11.TokenException;

import javafx.fxml.FXML;
import javafx.scene.input.KeyEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for getting the user's pin and validating it on server.
 * 
 *
 */
public class PinActivationController extends AbstractWorkflowStepController<ActivationController, Void> {

    private final static Logger LOGGER = LoggerFactory.getLogger(PinActivationController.class);

    @FXML
    KeyboardController keyboardContentController;

    @FXML
    StepController stepContentController;

    private StdTokenService tokenService;
    /**
     * False while waiting for the first entry, true while waiting for the confirmation; clean
     * resets it.
     */
    private boolean confirm = false;

    // PUBLIC METHODS
    @Override
    public void start(final ActivationController parent) {
        super.start(parent);

        tokenService = (StdTokenService) getParent().getDelegate().getServiceManager()
                .getTokenService();

        // Each validated keyboard entry comes back through handleValidate.
        keyboardContentController.start(t -> handleValidate(t), KeyboardController.Mode.SET,
                getParent().getDelegate());
        // The clean that follows clears the stored PIN and the confirm flag on every start, since
        // the parent restarts this step after each PIN error.
        getMainPane().requestFocus();
        // Initialize the window state
        clean();

        keyboardContentController.setKeyboardMsg(getParent().getDelegate()
                .getI18nService().translate("keyboard.enter.new.pin"));

        stepContentController.goToStep(StepController.STEP.STEP2);

    }

    private void clean() {
        tokenService.setPin(null);
        confirm = false;
        keyboardContentController.reset();
    }

    /**
     * Example: the user types 1234, then 1243; the first call stores 1234, shuffles the keys and
     * moves to step 3, and the second call goes to handleConfirm, which finds the mismatch.
     */
    public void handleValidate(final String keyboardPin) {
        if (!confirm) {
            keyboardContentController.setKeyboardMsg(getParent().getDelegate()
                    .getI18nService().translate("keyboard.confirm.new.pin"));
            tokenService.setPin(keyboardPin);
            confirm = true;
            keyboardContentController.reset();
            keyboardContentController.shuffleKeyboard();
            stepContentController.goToStep(StepController.STEP.STEP3);
        } else {
            handleConfirm(keyboardPin);
        }
    }

    private void handleConfirm(final String keyboardPin) {
        // The stored PIN compared here is the one the first entry saved in the token service.
        if (keyboardPin.equals(tokenService.getPin())) {
            final TrustedKeyManagerDelegate delegate = getParent().getDelegate();
            delegate.startThrobber();
            _unlock();
        } else {
            LOGGER.error("PINs mismatch");
            // clean drops the stored PIN before the error, so the restarted step begins again at
            // the first entry.
            clean();
            error(new ActivationException(ActivationException.ErrorCode.PINS_MISMATCH));
        }
    }

    // PRIVATE METHODS
    private void _unlock() {
        // Runs off the UI thread; Throwables.propagate rethrows a checked token error unchecked,
        // so it reaches onFailed.
        ClientScheduledService.builder(() -> {
            final TrustedKeyManagerDelegate delegate = getParent().getDelegate();
            final ActivationService service = delegate.getServiceManager().getActivationService();
            final IPKCS11Token token = delegate.getUserToken().get();
            boolean isActivated = false;
            try {
                isActivated = token.isActivated();
            } catch (TokenException | PKCS11Token.UnknownTokenException e) {
                LOGGER.error("Error while getting token activation status");
                Throwables.propagate(e);
            }
            // The third argument is true only for a token that is not yet activated, and _commit
            // then commits that first activation; a token that is already activated is only
            // unlocked.
            service.unlock(token, tokenService.getPin(), !isActivated);
            _commit(isActivated);
            return null;
        }).onFailed(e -> error(e)) //
                .onSuccess((o) -> success()) // set success on final callback
                .build().run();
    }

    private void _commit(final boolean isActivated) {
        if (!isActivated) {
            getParent().getDelegate().getServiceManager().getActivationService()
                    .commit();
        }
    }

    /**
     * Stopping the throbber here matters because handleConfirm started it before the background
     * task ran.
     */
    @Override
    public void error(final Throwable e) {
        getParent().getDelegate().getMainController().stopThrobber();

        super.error(e);
    }

    @Override
    public void success() {
        getParent().getDelegate().getMainController().stopThrobber();
        super.success();
    }

    /**
     * Keys forwarded by the parent are ignored at this step; input comes from the on-screen
     * keyboard.
     */
    @Override
    public void handleKeyPressed(final KeyEvent e) {
        // Nothing
    }

    /**
     * Cancel is left to the parent, whose handling depends on the mode.
     */
    public void handleCancel() {
        getParent().handleCancel();
    }

}
