/*
 * Runs the PIN step as a two-pass entry on the keyboard control. The first entry is stored, and
 * the keyboard is reset and shuffled for confirmation; the second entry is compared with it. On a
 * match the token is unlocked with the PIN in a background service, and the activation is
 * committed only when the token was not already activated. The confirm flag and the stored pin
 * carry state between the passes, and clean resets both.
 */
package com.ixlalor.certeurope.trustedkeymanager.controller.activation;

import com.google.common.base.Throwables;
import com.ixlalor.certeurope.framework.client.controller.workflow.AbstractWorkflowStepController;
import com.ixlalor.certeurope.framework.client.pkcs11.token.IPKCS11Token;
import com.ixlalor.certeurope.framework.client.pkcs11.token.PKCS11Token;
import com.ixlalor.certeurope.framework.client.service.ClientScheduledService;
import com.ixlalor.certeurope.trustedkeymanager.ITrustedKeyManagerDelegate;
import com.ixlalor.certeurope.trustedkeymanager.controller.util.KeyboardController;
import com.ixlalor.certeurope.trustedkeymanager.controller.util.StepController;
import com.ixlalor.certeurope.trustedkeymanager.service.IActivationService;
import com.ixlalor.certeurope.trustedkeymanager.util.exception.ActivationException;

import iaik.pkcs.pkcs11.TokenException;

import javafx.concurrent.WorkerStateEvent;
import javafx.fxml.FXML;
import javafx.scene.input.KeyEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PinActivationController extends AbstractWorkflowStepController<ActivationController> {
    private static final Logger LOGGER = LoggerFactory.getLogger(PinActivationController.class);
    @FXML
    KeyboardController keyboardContentController;
    @FXML
    StepController stepContentController;
    private String pin;

    @Override
    public void start(ActivationController parent) {
        super.start(parent);
        // The keyboard calls handleValidate with each finished entry; SET mode is used for
        // choosing a new PIN.
        keyboardContentController.start(p -> handleValidate(p),
                KeyboardController.Mode.SET,
                getParent().getDelegate());
        getMainPane().requestFocus();
        // Clearing here means every restart, including a retry after an error, begins with the
        // first entry.
        clean();
        keyboardContentController.setKeyboardMsg(
                getParent().getDelegate().getI18nService().translate("keyboard.enter.new.pin")
        );
        stepContentController.goToStep(StepController.STEP.STEP2);
    }

    @Override
    public void handleKeyPressed(KeyEvent e) {
        keyboardContentController.handleKeyPressed(e);
    }

    private void clean() {
        pin = null;
        confirm = false;
        keyboardContentController.reset();
    }

    public void handleValidate(String keyboardPin) {
        // A false confirm means this entry is the new PIN; it is kept and the same keyboard is
        // reused for the confirmation pass.
        if (!confirm) {
            keyboardContentController.setKeyboardMsg(
                    getParent().getDelegate().getI18nService().translate("keyboard.confirm.new.pin")
            );
            pin = keyboardPin;
            confirm = true;
            keyboardContentController.reset();
            keyboardContentController.shuffleKeyboard();
            stepContentController.goToStep(StepController.STEP.STEP3);
        }
        else {
            handleConfirm(keyboardPin);
        }
    }

    private void handleConfirm(String keyboardPin) {
        if (pin.equals(keyboardPin)) {
            ITrustedKeyManagerDelegate delegate = getParent().getDelegate();
            delegate.startThrobber();
            _unlock();
        }
        else {
            // State is cleared before the error is reported, so the parent's retry starts again
            // from the first entry; the parent turns this error code into the mismatch message.
            LOGGER.error("PINs mismatch");
            clean();
            error(new ActivationException(ActivationException.ErrorCode.PINS_MISMATCH));
        }
    }

    private void _unlock() {
        ClientScheduledService.builder(() -> {
            ITrustedKeyManagerDelegate delegate = getParent().getDelegate();
            IActivationService service = delegate.getActivationService();
            // get throws if no user token is present, and because this runs inside the service the
            // task fails and error runs.
            IPKCS11Token token = delegate.getUserToken().get();
            boolean isActivated = false;
            try {
                isActivated = token.isActivated();
            }
            catch (TokenException | PKCS11Token.UnknownTokenException e) {
                LOGGER.error("Error while getting token activation status");
                // Throwables.propagate rethrows the checked token error wrapped in a
                // RuntimeException, so the background task fails.
                Throwables.propagate(e);
            }
            // The last argument is true only for a token that is not yet activated, and _commit
            // follows the same rule, so an already activated token is unlocked without a commit.
            service.unlock(
                    token,
                    pin,
                    !isActivated);
            _commit(isActivated);
        })
                .onFailed(this::error)
                .onSuccess(this::success)
                .build()
                .run();
    }

    private void _commit(boolean isActivated) {
        if (!isActivated) {
            getParent().getDelegate().getActivationService().commit();
        }
    }

    @Override
    public void error(Throwable e) {
        getParent().getDelegate().getMainController().stopThrobber();
        super.error(e);
    }

    private void success(WorkerStateEvent e) {
        getParent().getDelegate().getMainController().stopThrobber();
        success();
    }

    /**
     * Set after the first entry and cleared by clean.
     */
    private boolean confirm = false;

    public void handleCancel() {
        getParent().handleCancel();
    }
}
