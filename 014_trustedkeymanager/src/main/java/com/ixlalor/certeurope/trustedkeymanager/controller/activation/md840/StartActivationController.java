/*
 * Asks the server, in a background task, for an authentication for the user token's serial number
 * and identity, and keeps the returned contact info for the parent to read after success. On
 * start, activation is blocked when initialization has finished without succeeding. A request
 * starts the throbber, and both success and failure stop it before the base class handles the
 * result.
 */
package com.ixlalor.certeurope.trustedkeymanager.controller.activation.md840;

import com.google.common.base.Throwables;
import com.ixlalor.certeurope.framework.client.controller.util.MsgController;
import com.ixlalor.certeurope.framework.client.service.ClientScheduledService;
import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.PKCS11Token;
import com.ixlalor.certeurope.ra.client.user.model.ContactInfo;
import com.ixlalor.certeurope.trustedkeymanager.TrustedKeyManagerDelegate;
import com.ixlalor.certeurope.trustedkeymanager.controller.activation.AbstractStartActivationController;
import com.ixlalor.certeurope.trustedkeymanager.service.ActivationService;

import iaik.pkcs.pkcs11.TokenException;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for getting user's identity and request a OTP.
 * 
 *
 */
public class StartActivationController extends AbstractStartActivationController<ActivationController> {
    private static final Logger LOGGER = LoggerFactory.getLogger(StartActivationController.class);
    /**
     * Written by _request inside the background task and read by the parent's success callback
     * through getInfo.
     */
    private ContactInfo info;

    // PUBLIC METHODS

    @Override
    public void start(final ActivationController parent) {
        super.start(parent);
        getMainPane().requestFocus();
        // When initialization ended without succeeding, the activate button is disabled and a
        // relaunch message is shown with its buttons hidden.
        if (parent.getDelegate().isInitializationFinished()
                && !parent.getDelegate().isInitialized()) {
            activate.setDisable(true);
            parent.getDelegate()
                    .getMainController()
                    .showError(parent.getDelegate().translate("error.cannotConnectWithServer"),
                            parent.getDelegate().translate("error.plsRelaunchTKM"),
                            MsgController.buttonConfigurer().visibility(false));
        }
    }

    @Override
    public void handleActivate() {
        sendAuthRequest(getParent());
    }

    public ContactInfo getInfo() {
        return info;
    }

    public void sendAuthRequest(final ActivationController parent) {
        final TrustedKeyManagerDelegate delegate = parent.getDelegate();
        // In UNLOCK mode this is called without start, so the parent is set here on first use.
        if (Objects.isNull(getParent())) {
            setParent(parent);
        }
        delegate.startThrobber();
        ClientScheduledService.builder(() -> {
            _request();
            return null;
        })
        // when task is finish launch a success callback
                .onSuccess(o -> success()).onFailed(e -> error(e)).build().run();
    }

    private void _request() {
        final TrustedKeyManagerDelegate delegate = getParent().getDelegate();
        // With no user token present nothing is requested, info keeps its previous value and the
        // task still reports success.
        delegate.getUserToken().ifPresent(t -> {
            try {
                final ActivationService activationService = delegate.getServiceManager().getActivationService();
                info = activationService.requestAuth(t.getTokenInfo().getSerialNumber(), t.getIdentity().get());
            } catch (TokenException | PKCS11Token.UnknownTokenException e) {
                // Throwables.propagate rethrows the checked token error unchecked, so the task's
                // onFailed path receives it.
                Throwables.propagate(e);
            }
        });
    }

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
}
