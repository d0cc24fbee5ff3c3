/*
 * Drives the first step. It asks the activation service for an OTP using the user token's serial
 * number and identity, in a background service with a throbber, and keeps the returned contact
 * info for getInfo. The activate button is disabled while the delegate is not initialized, and
 * Enter acts only while the button is enabled.
 */
package com.ixlalor.certeurope.trustedkeymanager.controller.activation;

import com.google.common.base.Throwables;
import com.ixlalor.certeurope.framework.client.controller.workflow.AbstractWorkflowStepController;
import com.ixlalor.certeurope.framework.client.pkcs11.token.PKCS11Token;
import com.ixlalor.certeurope.framework.client.service.ClientScheduledService;
import com.ixlalor.certeurope.ra.client.user.model.ContactInfo;
import com.ixlalor.certeurope.trustedkeymanager.ITrustedKeyManagerDelegate;

import iaik.pkcs.pkcs11.TokenException;

import java.util.Objects;

import javafx.concurrent.WorkerStateEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StartActivationController extends AbstractWorkflowStepController<ActivationController> {
    private static final Logger LOGGER = LoggerFactory.getLogger(StartActivationController.class);
    @FXML
    Button activate;
    private ContactInfo info;

    @Override
    public void start(ActivationController parent) {
        super.start(parent);
        getMainPane().requestFocus();
        if (!parent.getDelegate().isInitialized()) {
            activate.setDisable(true);
        }
    }

    @Override
    public void handleKeyPressed(KeyEvent e) {
        if (e.getCode().equals(KeyCode.ENTER) && !activate.isDisabled()) {
            handleActivate();
        }
    }


    public void handleActivate() {
        sendAuthRequest(getParent());
    }

    public ContactInfo getInfo() {
        return info;
    }

    /**
     * The parent is set here if it is missing, because in UNLOCK mode this is called without start
     * having run first.
     */
    public void sendAuthRequest(ActivationController parent) {
        ITrustedKeyManagerDelegate delegate = parent.getDelegate();
        if (Objects.isNull(getParent())) {
            setParent(parent);
        }
        delegate.startThrobber();
        ClientScheduledService.builder(this::_request)
                .onSuccess(this::success)
                .onFailed(this::error)
                .build()
                .run();
    }

    private void _request() {
        ITrustedKeyManagerDelegate delegate = getParent().getDelegate();
        // With no user token nothing is requested, info keeps its earlier value, and the task
        // still ends as a success.
        delegate.getUserToken().ifPresent(t -> {
            try {
                info = delegate.getActivationService().requestAuth(t.getTokenInfo().getSerialNumber(),
                        t.getIdentity().get());
            }
            catch (TokenException | PKCS11Token.UnknownTokenException e) {
                // Checked token errors are rethrown wrapped as unchecked so the task fails and
                // error runs.
                Throwables.propagate(e);
            }
        });
    }

    @Override
    public void error(Throwable e) {
        // The throbber is stopped before the inherited error handling runs.
        getParent().getDelegate().getMainController().stopThrobber();
        super.error(e);
    }

    private void success(WorkerStateEvent e) {
        getParent().getDelegate().getMainController().stopThrobber();
        success();
    }
}
