/*
 * Final step of the PIN change: the user retypes the new PIN, and when it matches the PIN set by
 * the parent, the token's PIN is changed from the old PIN to it.
 */
package com.ixlalor.certeurope.trustedkeymanager.controller.changepin;

import com.ixlalor.certeurope.framework.client.controller.workflow.AbstractWorkflowStepController;
import com.ixlalor.certeurope.trustedkeymanager.TrustedKeyManagerDelegate;
import com.ixlalor.certeurope.trustedkeymanager.controller.util.KeyboardController;
import com.ixlalor.certeurope.trustedkeymanager.controller.util.StepController;
import com.ixlalor.certeurope.trustedkeymanager.service.TokenService;

import iaik.pkcs.pkcs11.TokenException;

import javafx.fxml.FXML;
import javafx.scene.input.KeyEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller to confirm the new PIN and apply the change.
 */
public class ConfirmPinController extends AbstractWorkflowStepController<ChangePinController, Void> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConfirmPinController.class);

    @FXML
    KeyboardController keyboardContentController;
    @FXML
    StepController stepContentController;

    /**
     * Old PIN
     */
    String oldPin;
    /**
     * First PIN
     */
    String pin;
    /**
     * Second PIN
     */
    String confirmPin;

    public void setPin(String pin) {
        this.pin = pin;
    }

    public void setOldPin(String oldPin) {
        this.oldPin = oldPin;
    }

    public void setConfirmPin(String confirmPin) {
        this.confirmPin = confirmPin;
    }

    public String getConfirmPin() {
        return confirmPin;
    }

    /**
     * Uses the keyboard in SET mode, shows the confirm prompt and marks step three in the step
     * bar. The parent calls setPin and setOldPin right after this returns, before any entry can be
     * validated.
     */
    @Override
    public void start(ChangePinController parent) {
        super.start(parent);
        this.keyboardContentController
                        .start(p -> handleValidate(p), KeyboardController.Mode.SET,
                                        this.getParent().getDelegate());
        this.keyboardContentController
                        .setKeyboardMsg(this.getParent().getDelegate().getI18nService()
                                        .translate("keyboard.confirm.new.pin"));
        stepContentController.goToStep(StepController.STEP.STEP3);
    }

    @Override
    public void handleKeyPressed(KeyEvent e) {

    }

    /**
     * Called by the keyboard with the typed PIN. On a match, the PIN is changed through the token
     * service and success is reported; a TokenException is logged and passed to the parent as an
     * error. A mismatch reports an Exception whose message is the key error.pinMismatch, which the
     * parent translates. If the delegate has no user token, neither success nor error is reported.
     */
    public void handleValidate(String pin) {
        this.confirmPin = pin;
        if (pin.equals(this.pin)) {
            // Change pin
            TrustedKeyManagerDelegate del = this.getParent().getDelegate();
            del.getUserToken().ifPresent(t -> {
                try {
                    TokenService tokenService = del.getServiceManager().getTokenService();
                    tokenService.changePin(t, oldPin, pin);
                    success();
                } catch (TokenException e) {
                    LOGGER.error("Error while setting new PIN", e);
                    this.error(e);
                }
            });
        } else {
            // PINs don't match
            this.error(new Exception("error.pinMismatch"));
        }
    }

    public void handleCancel() {
        this.getParent().handleCancel();
    }

}
