/*
 * Drives token activation as a workflow: a start step, then a PIN login step, then background
 * fetches of the user token and the user details. After those fetches, the token is written with
 * identity, personalization and activation markers, and the change is committed to the server.
 * init links the start step's success to the login step and links the login outcome to the
 * handlers here, so start must run it before any step is used. Failures at each stage show a
 * message whose action returns to the start step or the login step.
 */
package com.ixlalor.certeurope.trustedkeymanager.controller.activation.ias;

import com.ixlalor.certeurope.framework.client.controller.workflow.AbstractWorkflowController;
import com.ixlalor.certeurope.framework.client.service.ClientScheduledService;
import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.IPKCS11Token;
import com.ixlalor.certeurope.trustedkeymanager.TrustedKeyManagerDelegate;
import com.ixlalor.certeurope.trustedkeymanager.controller.util.LoginController;
import com.ixlalor.certeurope.trustedkeymanager.controller.util.StepController;
import com.ixlalor.certeurope.trustedkeymanager.service.impl.StdTokenService;

import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.util.Optional;
import java.util.function.Consumer;

import javafx.fxml.FXML;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IASActivationController extends AbstractWorkflowController<TrustedKeyManagerDelegate> {
	private static final Logger LOGGER = LoggerFactory.getLogger(IASActivationController.class);

	@FXML
	private AnchorPane mainPane;
	@FXML
	private IASStartActivationController startContentController;
	@FXML
	private LoginController loginContentController;

	/**
	 * Cast to the standard implementation in init; it holds the PIN and login state that the later
	 * activation steps read back.
	 */
	private StdTokenService tokenService;

	/*****************************************************************************************************************
	 * 
	 * Init
	 * 
	 ******************************************************************************************************************/

	@Override
	public void start(final TrustedKeyManagerDelegate delegate) {
		super.start(delegate);
		// init must run before the start step starts, so that the start step's success callback
		// already points to the login step.
		init();
		startContentController.start(this);

		// All three markers of the login step view are disabled for this workflow, and its cancel
		// control is shown.
		loginContentController.getStepContentController().enableStep(StepController.STEP.STEP1, false);
		loginContentController.getStepContentController().enableStep(StepController.STEP.STEP2, false);
		loginContentController.getStepContentController().enableStep(StepController.STEP.STEP3, false);
		loginContentController.setCancelVisibility(true);
	}

	private void init() {
		tokenService = (StdTokenService) delegate.getServiceManager().getTokenService();

		startContentController.setSuccessCallback(o -> loginContentController.start(this));
		loginContentController.setSuccessCallback(pin -> onLoginSuccess(pin));
		loginContentController.setErrorCallback(e -> onLoginFailure(e));

		mainPane.setOnKeyPressed(e -> onKeyPressed(e));
	}

	private void onKeyPressed(KeyEvent e) {
		getCurrentStep().handleKeyPressed(e);
		// Consumed so the key event is handled only by the current step and does not bubble
		// further.
		e.consume();
	}

	private void onLoginSuccess(String pin) {
		// The PIN is kept on the service because addActivationObjectOnToken and onFailedCommit
		// read it from there.
		tokenService.reinitLoginAttempt();
		tokenService.setLoggedIn(true);
		tokenService.setPin(pin);

		// One failure handler is shared by both nested fetches; it hands the error to the token
		// service along with this controller and the start step.
		Consumer<Throwable> onGetTokenFailure = e -> this.tokenService.onGetTokenFailure(e, delegate,
				startContentController, this);
		delegate.getMainController().startThrobber();

		// Fetches the user token, then the user details, each in its own background service; the
		// second fetch starts only once the first succeeds.
		ClientScheduledService
				.builder(this.tokenService.getUserTokenSupplier(delegate))
				.onSuccess(
						t -> ClientScheduledService
								.builder(this.tokenService.getUserDetailsSupplier(delegate))
								.onSuccess(userDetails -> {
									try {
										// The token session is logged out before the objects are
										// written; a failed logout is only logged, and activation
										// still proceeds.
										delegate.getUserToken().get().logout();
									} catch (TokenException e) {
										LOGGER.warn("error while trying to log out", e);
									}

									addActivationObjectOnToken();
								}).onFailed(onGetTokenFailure).build().run()).onFailed(onGetTokenFailure)
				.build().run();
	}

	private void onLoginFailure(Throwable e) {
		LOGGER.error("Login failed", e);
		// Only a PKCS#11 error code can tell a wrong PIN (retry the login) from a locked PIN (back
		// to the start step); anything else is reported as an unknown error.
		if (PKCS11Exception.class.isInstance(e)) {
			long pkcs11ErrorCode = ((PKCS11Exception) e).getErrorCode();
			if (PKCS11Constants.CKR_PIN_INCORRECT == pkcs11ErrorCode) {
				delegate.getMainController()
						.showMsg(delegate.translate("askPin.WRONG_PIN"), delegate.translate("askPin.PLS_RETRY"),
								false, Optional.of(() -> loginContentController.start(this)));
			} else if (PKCS11Constants.CKR_PIN_LOCKED == pkcs11ErrorCode) {
				delegate.getMainController()
						.showMsg(delegate.translate("askPin.LOCKED_PIN"), delegate.translate("askPin.PLS_REINIT"),
								false, Optional.of(() -> startContentController.start(this)));
			} else {
				onUnexpectedLoginError();
			}
		} else {
			onUnexpectedLoginError();
		}
	}

	private void onUnexpectedLoginError() {
		delegate.getMainController().showError(delegate.translate("askPin.UNKNOWN_ERROR"),
				Optional.of(() -> startContentController.start(this)));
	}

	/*****************************************************************************************************************
	 * 
	 * Activation
	 * 
	 ******************************************************************************************************************/

	private void addActivationObjectOnToken() {
		final IPKCS11Token token = delegate.getUserToken().get();
		try {
			// Each write passes the stored PIN, in this order: destroy existing objects, set the
			// identity from the service's user token UUID, mark the token personalized, then mark
			// it activated. Any exception stops the sequence, so the DB update is skipped.
			token.destroyOOObjects(tokenService.getPin());
			token.setIdentity(tokenService.getPin(), this.tokenService.getUserToken().getUuid());
			token.setPersonalized(tokenService.getPin());
			token.setAsActivated(tokenService.getPin());

			updateTokenStatusInDB();
		} catch (Exception e) {
			LOGGER.error("Error while activating token", e);
			// The throbber started in onLoginSuccess is stopped here, since no success path will
			// run to stop it.
			delegate.getMainController().stopThrobber();
			getDelegate().getMainController().showError(delegate.translate("error.cannotActivateToken"),
					Optional.of(() -> startContentController.start(this)));
		}
	}

	private void updateTokenStatusInDB() {
		// Commits through the certificate RA service in the background; on success, withRenewable
		// either runs the post-init actions and stops the throbber, or in its other branch returns
		// to the start step.
		getDelegate().getMainController().startThrobber();
		ClientScheduledService
				.builder(() -> {
					delegate.getServiceManager().getCertificateRAService().commit();
					return null;
				}).onSuccess(o -> this.tokenService.withRenewable(delegate, renewable -> {
					delegate.getMainController().startActionsAfterInit();
					delegate.getMainController().stopThrobber();
				}, () -> {
					startContentController.start(this);
				})).onFailed(e -> onFailedCommit(e)).build().run();

	}

	private void onFailedCommit(Throwable e) {
		getDelegate().getMainController().stopThrobber();
		LOGGER.error("Error while committing", e);
		// After a failed commit, the token's objects are cleared with the stored PIN before the
		// error is shown; a failure of that cleanup is only logged, so the error message still
		// appears.
		IPKCS11Token token = delegate.getUserToken().get();
		try {
			token.destroyOOObjects(tokenService.getPin());
		} catch (TokenException te) {
			LOGGER.warn("Error while destroying OOObjects", te);
		}
		getDelegate().getMainController().showError(delegate.translate("error.cannotCommitActivate"),
				Optional.of(() -> startContentController.start(this)));
	}

	@Override
	public void handleCancel() {
		startContentController.start(this);
	}
}
