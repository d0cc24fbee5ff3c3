/*
 * Drives a three-step PIN change on the user's token. The old-PIN step checks the current PIN by
 * logging in, the new-PIN step collects a replacement, and the confirm step compares the two
 * entries and applies the change. start wires each step's callbacks to handlers here; each handler
 * copies the entered PIN into this controller and starts the next step, so the steps run in order.
 * Failures show an error dialog whose callback restarts a step or, for a locked PIN, runs the
 * optional lock callback. Success and cancel both return the delegate to its start actions.
 */
package com.ixlalor.certeurope.trustedkeymanager.controller.changepin;

import com.ixlalor.certeurope.framework.client.controller.workflow.AbstractWorkflowController;
import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.utils.PKCS11Message;
import com.ixlalor.certeurope.trustedkeymanager.TrustedKeyManagerDelegate;

import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.text.MessageFormat;
import java.util.Optional;
import java.util.function.Consumer;

import javafx.fxml.FXML;
import javafx.scene.layout.AnchorPane;

public class ChangePinController extends
                AbstractWorkflowController<TrustedKeyManagerDelegate> {

    String oldPin;
    String newPin;

    @FXML
    OldPinController oldPinContentController;
    @FXML
    NewPinController newPinContentController;
    @FXML
    ConfirmPinController confirmPinContentController;

    @FXML
    AnchorPane mainPane;

    /**
     * Count of consecutive failed old-PIN checks. It is reset to 0 after a successful check and
     * when the PIN is reported locked.
     */
    int loginAttempt = 0;

    /**
     * Run with a null argument when a login fails because the PIN is locked. If empty, nothing
     * extra happens in that case.
     */
    private Optional<Consumer> onLockTokenCallback;

    /**
     * Callbacks are attached before the old-PIN step starts, so its first validation already
     * routes here. Key presses on the main pane go to the current step and are consumed; every
     * step in this package leaves handleKeyPressed empty.
     */
    public void start(TrustedKeyManagerDelegate delegate, Optional<Consumer> onLockTokenCallback) {
        super.start(delegate);
        this.onLockTokenCallback = onLockTokenCallback;
        oldPinContentController.setSuccessCallback(o -> handleSuccessfulLogin());
        oldPinContentController.setErrorCallback(t -> handleFailedLogin(t));
        newPinContentController.setSuccessCallback(o -> handleSuccessfulNewPin());
        confirmPinContentController.setSuccessCallback(o -> onChangePinSuccess());
        confirmPinContentController.setErrorCallback(t -> handleFailedConfirmation(t));
        mainPane.setOnKeyPressed(e -> {
            this.getCurrentStep().handleKeyPressed(e);
            e.consume();
        });
        oldPinContentController.start(this);
    }

    public void onChangePinSuccess() {
        TrustedKeyManagerDelegate delegate = getDelegate();
        // Goto start actions
        delegate.startActions();
        delegate.getMainController().showMsg(delegate.translate("success"),
                        delegate.translate("action.pin.end"), false);
    }

    public void setOldPin(String oldPin) {
        this.oldPin = oldPin;
    }

    public void setNewPin(String newPin) {
        this.newPin = newPin;
    }

    @Override
    public void handleCancel() {
        TrustedKeyManagerDelegate delegate = getDelegate();
        // Goto start actions
        delegate.startActions();

    }

    private void handleSuccessfulLogin() {
        oldPin = oldPinContentController.getOldPin();
        newPinContentController.start(this);
        loginAttempt = 0;
    }

    private void handleSuccessfulNewPin() {
        newPin = newPinContentController.getNewPin();
        confirmPinContentController.start(this);
        confirmPinContentController.setPin(newPin);
        confirmPinContentController.setOldPin(oldPin);
    }

    /**
     * A wrong PIN is shown as a translated message formatted with 5 minus the attempt count: the
     * first failure gives 4 and the third gives 2. A locked PIN gets its own translated message.
     * Any other error shows the raw exception message.
     */
    private void handleFailedLogin(Throwable t) {
        loginAttempt++;
        String message = t.getMessage();
        if (t instanceof PKCS11Exception) {
            if (PKCS11Message.ErrorCode.WRONG_PIN.getLabel().equals(message)) {
                message = getDelegate().translate("error.invalidPin");
                message = MessageFormat.format(message, 5 - loginAttempt);
            } else if (PKCS11Message.ErrorCode.LOCKED_PIN.getLabel().equals(message)) {
                // Locked pin : token locked...
                message = getDelegate().translate("error.lockedPin");
            }
        }

        // The exception is checked again only when the user dismisses the error. A locked PIN
        // resets the counter and fires the lock callback instead of going back to the old-PIN
        // step.
        Runnable callback = () -> {
            if (t instanceof PKCS11Exception
                    && PKCS11Message.ErrorCode.LOCKED_PIN.getLabel().equals(t.getMessage())) {
                loginAttempt = 0;
                onLockTokenCallback.ifPresent(c -> c.accept(null));
            } else {
                // Restart operation...
                oldPinContentController.start(this);
            }
        };

        getDelegate().getMainController().showError(message, Optional.of(callback));
    }

    /**
     * The exception message is used as a translation key, such as error.pinMismatch from the
     * confirm step. Dismissing the error goes back to the new-PIN step, not the confirm step.
     */
    private void handleFailedConfirmation(Throwable t) {
        String message = getDelegate().translate(t.getMessage());
        Runnable callback = () -> newPinContentController.start(this);
        getDelegate().getMainController().showError(message, Optional.of(callback));
    }

}
