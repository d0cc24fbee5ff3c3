/*
 * Supplies the authentication step's server call: the entered text goes to the activation service
 * reached through the parent's delegate, and the base class handles the rest of the step.
 */
package com.ixlalor.certeurope.trustedkeymanager.controller.activation.md840;

import com.ixlalor.certeurope.trustedkeymanager.TrustedKeyManagerDelegate;
import com.ixlalor.certeurope.trustedkeymanager.controller.activation.AbstractAuthenticationActivationController;

/**
 * Controller for authentication to the server.
 * 
 *
 */
public class AuthenticationActivationController extends AbstractAuthenticationActivationController<ActivationController> {

    @Override
    protected void auth(final String text) {
        final TrustedKeyManagerDelegate delegate = getParent().getDelegate();
        delegate.getServiceManager().getActivationService().auth(text);
    }
}
