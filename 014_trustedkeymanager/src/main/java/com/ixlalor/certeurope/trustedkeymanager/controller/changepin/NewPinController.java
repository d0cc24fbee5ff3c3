/*
 * Second step of the PIN change: it collects the new PIN from an on-screen keyboard in SET mode
 * and hands it to the parent without any check.
 */
package com.ixlalor.certeurope.trustedkeymanager.controller.changepin;

import com.ixlalor.certeurope.framework.client.controller.workflow.AbstractWorkflowStepController;
import com.ixlalor.certeurope.trustedkeymanager.controller.util.KeyboardController;
import com.ixlalor.certeurope.trustedkeymanager.controller.util.StepController;

import javafx.fxml.FXML;
import javafx.scene.input.KeyEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller to define new PIN.
 */
public class NewPinController extends AbstractWorkflowStepController<ChangePinController, Void> {

    private static final Logger LOGGER = LoggerFactory.getLogger(NewPinController.class);

    @FXML
    KeyboardController keyboardContentController;
    @FXML
    StepController stepContentController;

    /**
     * New PIN
     */
    String newPin;

    /**
     * Shows the new-PIN prompt, requests focus on the step's main pane, then moves the step bar to
     * step two.
     */
    @Override
    public void start(ChangePinController parent) {
        super.start(parent);
        this.keyboardContentController
                        .start(pin -> handleValidate(pin), KeyboardController.Mode.SET,
                                        this.getParent().getDelegate());
        this.keyboardContentController
                        .setKeyboardMsg(this.getParent().getDelegate().getI18nService()
                                        .translate("keyboard.enter.new.pin"));
        getMainPane().requestFocus();
        stepContentController.goToStep(StepController.STEP.STEP2);
    }

    @Override
    public void handleKeyPressed(KeyEvent e) {

    }

    /**
     * The PIN is stored before success() because the parent's success handler reads it back
     * through getNewPin.
     */
    public void handleValidate(String pin) {
        this.newPin = pin;
        success();
    }

    public void handleCancel() {
        this.getParent().handleCancel();
    }

    public String getNewPin() {
        return newPin;
    }

}
