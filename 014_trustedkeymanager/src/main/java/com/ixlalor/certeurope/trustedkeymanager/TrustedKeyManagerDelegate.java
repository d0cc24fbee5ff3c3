/*
 * Contract the application offers its controllers: it narrows the inherited main-controller
 * accessor to MainController, exposes the service manager and the card token, and starts each user
 * flow.
 */
package com.ixlalor.certeurope.trustedkeymanager;

import com.ixlalor.certeurope.framework.client.ApplicationDelegate;
import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.IPKCS11Token;
import com.ixlalor.certeurope.trustedkeymanager.controller.MainController;
import com.ixlalor.certeurope.trustedkeymanager.controller.activation.md840.ActivationController;
import com.ixlalor.certeurope.trustedkeymanager.service.ServiceManager;

import java.util.Optional;

public interface TrustedKeyManagerDelegate extends ApplicationDelegate<MainController> {
    @Override
    MainController getMainController();

    ServiceManager getServiceManager();

    /**
     * Empty when no user token is available, so callers must check it before use.
     */
    Optional<IPKCS11Token> getUserToken();

    void startActions();

    void startActivation(ActivationController.Mode mode);

    void startChangePin();

    void startRenew();

}
