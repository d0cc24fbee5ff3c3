/*
 * Keeps per-session smart-card token state: the PIN, the login flag and attempt counter, the
 * locked, revoked and all-expired flags, the RA user token and its request details. The user-token
 * supplier opens the card's keystore with the stored PIN, connects the certificate RA service and
 * caches the returned token. The details supplier and withRenewable both read that cached token,
 * so the user-token supplier must have run first with the PIN set. The PKCS#11 helpers unlock, log
 * in and change the PIN on a card token, and logout clears the cached session fields.
 */
package com.ixlalor.certeurope.trustedkeymanager.service.impl;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.ixlalor.certeurope.framework.client.controller.util.MsgController;
import com.ixlalor.certeurope.framework.client.controller.workflow.AbstractWorkflowController;
import com.ixlalor.certeurope.framework.client.service.ClientScheduledService;
import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.IPKCS11Token;
import com.ixlalor.certeurope.ra.api.common.model.BasicTokenRequest;
import com.ixlalor.certeurope.ra.client.user.model.RenewableStatus;
import com.ixlalor.certeurope.ra.client.user.model.UserToken;
import com.ixlalor.certeurope.trustedkeymanager.TrustedKeyManagerDelegate;
import com.ixlalor.certeurope.trustedkeymanager.controller.activation.AbstractStartActivationController;
import com.ixlalor.certeurope.trustedkeymanager.service.TokenService;

import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;

import java.security.KeyStore;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class StdTokenService implements TokenService {

    private static final Logger LOGGER = LoggerFactory.getLogger(StdTokenService.class);

    /**
     * Read when the user-token supplier runs; replaced by changePin and cleared by logout.
     */
    private String pin;
    private boolean loggedIn;
    /**
     * Only incremented or reset to zero here; no limit is enforced in this class.
     */
    private int loginAttempt;
    private BasicTokenRequest userDetails;
    private boolean locked;
    private UserToken userToken;
    private boolean allCertificatesExpired;

    private boolean revoked;

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public boolean isAllCertificatesExpired() {
        return allCertificatesExpired;
    }

    public void setAllCertificatesExpired(boolean allCertificatesExpired) {
        this.allCertificatesExpired = allCertificatesExpired;
    }

    public boolean isRevoked() {
        return this.revoked;
    }

    public void setRevoked(boolean revoked) {
        this.revoked = revoked;
    }

    /**
     * The work runs each time the supplier is invoked, not when it is created, so it uses whatever
     * PIN is set at that moment. On failure Throwables.propagate rethrows the exception, wrapping
     * a checked one in a RuntimeException, so the return is never reached; on success the token is
     * also cached in userToken for the other methods.
     */
    public Supplier<UserToken> getUserTokenSupplier(final TrustedKeyManagerDelegate delegate) {
        return () -> {
            try {
                final IPKCS11Token token = delegate.getUserToken().get();
                final IAIKPkcs11 provider = delegate.getSmartCardService().getProvider(token.getSlotId(), Optional.of(pin));
                final KeyStore keyStore = provider.getTokenManager().getKeyStore();
                delegate.getServiceManager().getCertificateRAService().initConnection(keyStore);
                userToken = delegate.getServiceManager().getCertificateRAService().getUserToken();
            } catch (Exception e) {
                LOGGER.error("Error while getting token info", e);
                Throwables.propagate(e);
            }
            return userToken;
        };
    }

    public Supplier<BasicTokenRequest> getUserDetailsSupplier(final TrustedKeyManagerDelegate delegate) {
        return () -> {
            // Fetches at most once per session: it returns null while no user token is cached and
            // keeps the first result until logout clears both fields.
            if (Objects.isNull(userDetails) && Objects.nonNull(userToken)) {
                try {
                    userDetails = delegate.getServiceManager().getCertificateRAService().getTokenRequest(getUserToken());
                } catch (Exception e) {
                    LOGGER.error("Error while getting token info", e);
                    Throwables.propagate(e);
                }
            }
            return userDetails;
        };
    }

    /**
     * Asks the RA for the cached token's renewal status. "RENEWABLE" or "RENEW_TO_SIGN" gives true
     * to block; "CERT_REVOKED" and any other status give false. On failure, block is not called
     * and onFailed becomes the action of the error dialog.
     */
    public void withRenewable(final TrustedKeyManagerDelegate delegate, final Consumer<Boolean> block, final Runnable onFailed) {
        ClientScheduledService
                .builder(() -> delegate.getServiceManager().getCertificateRAService().getRenewableStatus(getUserToken())).onSuccess((RenewableStatus renewableState) -> {
                    // Reassigned on every successful check, so a later non-revoked status clears
                    // an earlier revoked one.
                    revoked = "CERT_REVOKED".equals(renewableState.getStatus());
                    final boolean renewable = "RENEWABLE".equals(renewableState.getStatus())
                            || "RENEW_TO_SIGN".equals(renewableState.getStatus());
                    delegate.getMainController().setRenewActivated(renewable);
                    delegate.getMainController().setTokenStatus(renewableState.getStatus());
                    block.accept(renewable);
                }).onFailed((Throwable t) -> {
                    LOGGER.error("Cannot check renewal status", t);
                    delegate.getMainController().showError(delegate.translate("error.renewalStatus"), Optional.of(onFailed));
                }).build().run();
    }

    @Override
    public void logout() {
        // The locked, revoked and all-expired flags and the attempt counter are left unchanged.
        setLoggedIn(false);
        setPin(null);
        setUserToken(null);
        setUserDetails(null);
    }

    public int getLoginAttempt() {
        return loginAttempt;
    }

    public void incrementLoginAttempt() {
        loginAttempt++;
    }

    public void reinitLoginAttempt() {
        loginAttempt = 0;
    }

    public BasicTokenRequest getUserDetails() {
        return userDetails;
    }

    public void setUserDetails(BasicTokenRequest userDetails) {
        this.userDetails = userDetails;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public UserToken getUserToken() {
        return userToken;
    }

    public void setUserToken(UserToken userToken) {
        this.userToken = userToken;
    }

    @Override
    public void unlock(IPKCS11Token token, String sopin, String pin, boolean activate) throws TokenException {
        // Both checks throw IllegalArgumentException on null; sopin is not checked.
        Preconditions.checkArgument(Objects.nonNull(token));
        Preconditions.checkArgument(Objects.nonNull(pin));
        token.unlockUserPin(sopin, pin);
        // Activation uses the new user PIN just set by the unlock.
        if (activate) {
            token.setAsActivated(pin);
        }
    }

    @Override
    public void attemptLogin(IPKCS11Token token, String pin) throws TokenException {
        // Neither loggedIn nor the attempt counter is touched here; callers track both.
        token.attemptLogin(true, pin);
    }

    @Override
    public void changePin(IPKCS11Token token, String oldPin, String newPin) throws TokenException {
        token.changeUserPin(oldPin, newPin);
        // The stored PIN changes only if changeUserPin returns without throwing, so a failed
        // change keeps the old PIN.
        setPin(newPin);
    }

    public void onGetTokenFailure(Throwable e, TrustedKeyManagerDelegate delegate, AbstractStartActivationController startContentController, AbstractWorkflowController activationController) {
        delegate.getMainController().stopThrobber();
        LOGGER.error("Error while getting token on server", e);
        // A failed card logout is only logged, so the error dialog below is still shown.
        try {
            delegate.getUserToken().get().logout();
        } catch (TokenException exc) {
            LOGGER.warn("Error while trying to log out", exc);
        }
        // A message containing "certificate_unknown" shows the revoked error with the buttons
        // hidden and no retry. Any other message, including a null one, shows a generic error
        // whose action restarts activation through startContentController.
        if (e.getMessage() != null && e.getMessage().contains("certificate_unknown")) {
            delegate.getMainController().showError(delegate.translate("error.revoked"), delegate.translate("error.revokedDetails"), MsgController.buttonConfigurer().visibility(false));
        } else {
            delegate.getMainController().showError(delegate.translate("error.cannotGetTokenInfo"), Optional.of(() ->
                    startContentController.start(activationController)));
        }
    }
}
