/*
 * Declares what an application delegate provides to the trusted key manager: its activation,
 * certificate and token services, its properties, its main controller, an optional user token, and
 * calls that start activation, PIN change or actions.
 */
package com.ixlalor.certeurope.trustedkeymanager;

import com.ixlalor.certeurope.framework.client.ApplicationDelegate;
import com.ixlalor.certeurope.framework.client.pkcs11.token.IPKCS11Token;
import com.ixlalor.certeurope.framework.client.service.ICertificateService;
import com.ixlalor.certeurope.trustedkeymanager.configuration.TrustedKeyManagerProperties;
import com.ixlalor.certeurope.trustedkeymanager.controller.MainController;
import com.ixlalor.certeurope.trustedkeymanager.controller.activation.ActivationController;
import com.ixlalor.certeurope.trustedkeymanager.service.IActivationService;
import com.ixlalor.certeurope.trustedkeymanager.service.ITokenService;

import java.util.Optional;

public interface ITrustedKeyManagerDelegate extends ApplicationDelegate<MainController> {
    IActivationService getActivationService();

    ICertificateService getCertificateService();

    ITokenService getTokenService();

    /**
     * Redeclares the inherited getter, whose type parameter is already bound to MainController.
     */
    @Override
    MainController getMainController();

    TrustedKeyManagerProperties getProperties();

    /**
     * Returns an Optional, so callers must handle the case where no token is present.
     */
    Optional<IPKCS11Token> getUserToken();

    void startActivation(ActivationController.Mode mode);

    void startChangePin();

    void startActions();
}
