/*
 * Login step of a workflow: shows the shared PIN pad in ENTER mode and the step indicator on its
 * first step, and checks the typed PIN against the user's token. Each complete PIN from the pad
 * comes back through handleValidate. handleValidate calls the token service and ends the step with
 * success(pin) or error(e).
 */
package com.ixlalor.certeurope.trustedkeymanager.controller.util;

import com.ixlalor.certeurope.framework.client.controller.workflow.AbstractWorkflowController;
import com.ixlalor.certeurope.framework.client.controller.workflow.AbstractWorkflowStepController;
import com.ixlalor.certeurope.trustedkeymanager.TrustedKeyManagerDelegate;
import com.ixlalor.certeurope.trustedkeymanager.service.TokenService;

import iaik.pkcs.pkcs11.TokenException;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.input.KeyEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginController extends
        AbstractWorkflowStepController<AbstractWorkflowController<TrustedKeyManagerDelegate>, String> {

    private static final Logger LOGGER = LoggerFactory.getLogger(LoginController.class);

    @FXML
    KeyboardController keyboardContentController;

    @FXML
    StepController stepContentController;

    @FXML
    Button cancel;

    @Override
    public void start(final AbstractWorkflowController<TrustedKeyManagerDelegate> parent) {
        super.start(parent);
        // ENTER mode skips the pattern check, so every complete PIN reaches handleValidate.
        keyboardContentController.start(pin -> handleValidate(pin), KeyboardController.Mode.ENTER, getParent()
                .getDelegate());
        keyboardContentController.setKeyboardMsg(getParent().getDelegate().getI18nService()
                .translate("keyboard.enter.old.pin"));
        stepContentController.goToStep(StepController.STEP.STEP1);
        getMainPane().requestFocus();
    }

    public void handleValidate(String pin) {
        TrustedKeyManagerDelegate del = getParent().getDelegate();
        // When no user token is present, nothing is called, neither success nor error.
        del.getUserToken().ifPresent(t -> {
            try {
                TokenService tokenService = del.getServiceManager().getTokenService();
                tokenService.attemptLogin(t, pin);
                // Reached only if attemptLogin returns without throwing TokenException.
                success(pin);
            } catch (TokenException e) {
                LOGGER.error("Error while attempting logging", e);
                error(e);
            }
        });
    }

    public void handleCancel() {
        // Cancelling is handed to the parent workflow.
        getParent().handleCancel();
    }

    public StepController getStepContentController() {
        return stepContentController;
    }

    @Override
    public void handleKeyPressed(KeyEvent e) {

    }

    public void setCancelVisibility(boolean isVisible) {
        cancel.setVisible(isVisible);
    }

}
