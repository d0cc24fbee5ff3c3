/*
 * First step of the PIN change: the user types the current PIN, which is checked by attempting a
 * login on the user's token before the workflow moves on.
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
 * Controller to check user's old PIN.
 */
public class OldPinController extends AbstractWorkflowStepController<ChangePinController, Void> {

    private static final Logger LOGGER = LoggerFactory.getLogger(OldPinController.class);

    @FXML
    KeyboardController keyboardContentController;
    @FXML
    StepController stepContentController;

    /**
     * Last submitted PIN, kept even when the login check fails.
     */
    String oldPin;

    /**
     * Uses the keyboard in ENTER mode, unlike the SET mode of the two later steps.
     */
    @Override
    public void start(ChangePinController parent) {
        super.start(parent);
        this.keyboardContentController
                        .start(pin -> handleValidate(pin), KeyboardController.Mode.ENTER,
                                        this.getParent().getDelegate());
        this.keyboardContentController
                        .setKeyboardMsg(this.getParent().getDelegate().getI18nService()
                                        .translate("keyboard.enter.old.pin"));
        stepContentController.goToStep(StepController.STEP.STEP1);
        getMainPane().requestFocus();

    }

    @Override
    public void handleKeyPressed(KeyEvent e) {

    }

    /**
     * The PIN is stored first because the parent reads it with getOldPin when success fires. A
     * successful login reports success. A TokenException is logged and passed to the parent, which
     * counts the failure and chooses between a retry and lock handling. With no user token
     * present, nothing is reported and the step stays as it is.
     */
    public void handleValidate(String pin) {
        oldPin = pin;
        TrustedKeyManagerDelegate del = this.getParent().getDelegate();
        del.getUserToken().ifPresent(t -> {
            try {
                TokenService tokenService = del.getServiceManager().getTokenService();
                tokenService.attemptLogin(t, oldPin);
                success();
            } catch (TokenException e) {
                LOGGER.error("Error while attempting logging", e);
                this.error(e);
            }
        });
    }

    public void handleCancel() {
        this.getParent().handleCancel();
    }

    public String getOldPin() {
        return oldPin;
    }

}
