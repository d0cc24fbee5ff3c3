/*
 * Drives the token actions screen: each start clears the certificate grid and the row counter,
 * lists the token's certificates as clickable thumbnails, puts the first one's CN and issuer in
 * the header, then sets the token status and the visible action buttons. Login goes through the
 * embedded LoginController. A successful login fetches the user token and then the user details
 * through ClientScheduledService, and every outcome ends by calling start again with isAtInsertion
 * false, which redraws the screen. tokenService is assigned only when isAtInsertion is true, so
 * the first start must pass true. The Unlock, Renew and Change PIN buttons forward to callbacks
 * that the calling controller sets.
 */
package com.ixlalor.certeurope.trustedkeymanager.controller.action;

import com.ixlalor.certeurope.framework.client.component.basic.OoLabel;
import com.ixlalor.certeurope.framework.client.component.view.CertificateThumbnail;
import com.ixlalor.certeurope.framework.client.controller.certificate.ThumbnailController;
import com.ixlalor.certeurope.framework.client.controller.util.MsgController;
import com.ixlalor.certeurope.framework.client.controller.workflow.AbstractWorkflowController;
import com.ixlalor.certeurope.framework.client.service.ClientScheduledService;
import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.IPKCS11Token;
import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.PKCS11Token;
import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.iasecc.PKCS11TokenIASECC;
import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.utils.PKCS11Message;
import com.ixlalor.certeurope.framework.client.utils.CertificateUtil;
import com.ixlalor.certeurope.ra.client.user.model.UserToken;
import com.ixlalor.certeurope.trustedkeymanager.TrustedKeyManagerDelegate;
import com.ixlalor.certeurope.trustedkeymanager.controller.util.LoginController;
import com.ixlalor.certeurope.trustedkeymanager.controller.util.StepController;
import com.ixlalor.certeurope.trustedkeymanager.fieldcontrol.util.TooltipUtil;
import com.ixlalor.certeurope.trustedkeymanager.service.impl.StdTokenService;

import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.net.URL;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.text.Text;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActionsListController extends AbstractWorkflowController<TrustedKeyManagerDelegate> implements Initializable {

	private final static Logger LOGGER = LoggerFactory.getLogger(ActionsListController.class);

	@FXML
	private AnchorPane mainPane;
	
	// cert info
	@FXML
	private OoLabel cn;
	@FXML
	private OoLabel issuer;
	@FXML
	private Text status;
	@FXML
	private OoLabel serial;
	
	@FXML
	private GridPane grid;

	// buttons
	@FXML
	private Button unlock;
	@FXML
	private Label renewWrapper;
	@FXML
	private Button renew;
	@FXML
	private Button changePin;
	
	@FXML
	private AnchorPane tokenStatus;
	@FXML
	private Tooltip renewTooltip;

	/**
	 * Each is invoked with null by the matching handle method, so each must be set before its
	 * button can be pressed.
	 */
	private Consumer unlockCallback, changePinCallback, renewCallback;

	private TrustedKeyManagerDelegate delegate;
	private List<X509Certificate> certs;

	@FXML
	private LoginController loginContentController;

	private StdTokenService tokenService;
	
	/**
	 * Stops the throbber and logs out before reporting. A message containing "certificate_unknown"
	 * gets the revoked error with the dialog buttons hidden; any other failure gets a generic
	 * error whose action retries through delegate.startActions.
	 */
	private Consumer<Throwable> onGetTokenFailure = e -> {
		delegate.getMainController().stopThrobber();
		LOGGER.error("Error while getting token on server", e);
		logout();					
		if(e.getMessage() != null && e.getMessage().contains("certificate_unknown")) {
			delegate.getMainController().showError(delegate.translate("error.revoked"), delegate.translate("error.revokedDetails"), MsgController.buttonConfigurer().visibility(false));
		}
		else delegate.getMainController().showError(delegate.translate("error.cannotGetTokenInfo"), Optional.of(() -> delegate.startActions()));
	};

	// called by caller controller (to set different actions for each action)
	public void setUnlockCallback(Consumer unlockCallback) {
		this.unlockCallback = unlockCallback;
	}

	public void setChangePinCallback(Consumer changePinCallback) {
		this.changePinCallback = changePinCallback;
	}

	public void setRenewCallback(Consumer renewCallback) {
		this.renewCallback = renewCallback;
	}
	
	/**
	 * Next free grid row for addToGrid; start zeroes it together with clearing the grid so
	 * thumbnails restart at row 0.
	 */
	private int count = 0;
	/**
	 * The pin and token arguments go unused here; the details request decides the outcome. Both
	 * the renewable and the non-renewable result restart the screen, but only the non-renewable
	 * path and a failure log out first.
	 */
	private BiConsumer<String, UserToken> onGetTokenSuccess = (pin, tokenInfo) -> {
		ClientScheduledService.builder(tokenService.getUserDetailsSupplier(delegate))
			.onSuccess(o -> tokenService.withRenewable(delegate, renewable -> showActions(), () -> goBackToDashboard()))
			.onFailed(t -> delegate.getMainController().showError(delegate.translate("error.cannotGetTokenInfo"), Optional.of(() -> goBackToDashboard()))).build().run();
	};

	/**
	 * With isAtInsertion false the tokenService from the earlier start is reused, which is how the
	 * callbacks redraw without swapping services. The three login steps are disabled and cancel is
	 * hidden before any login can open.
	 */
	public void start(TrustedKeyManagerDelegate delegate, boolean isAtInsertion) {
		super.start(delegate);
		mainPane.toFront();

		this.delegate = delegate;
		loginContentController.getStepContentController().enableStep(StepController.STEP.STEP1, false);
		loginContentController.getStepContentController().enableStep(StepController.STEP.STEP2, false);
		loginContentController.getStepContentController().enableStep(StepController.STEP.STEP3, false);
		loginContentController.setCancelVisibility(false);

		if(isAtInsertion) tokenService = (StdTokenService) this.delegate.getServiceManager().getTokenService();
		loginContentController.setSuccessCallback(pin -> onLoginSuccess(pin));
		loginContentController.setErrorCallback(t -> handleFailedLogin(t));
		
		delegate.getUserToken().ifPresent(t -> {
			try {
				serial.setText(t.getTokenInfo().getSerialNumber());
			}
			catch (TokenException e1) {
				LOGGER.error("Error while getting token info", e1);
			}
		});
		
		// certs is rebuilt by showCerts, so the header step below sees only this start's
		// certificates.
		certs = null;
		grid.getChildren().clear();
		count = 0;
		showCerts();

		// display cert info in header
		try {
			// Only the first certificate fills the header, without the popup; with no certificates
			// the header keeps its previous text.
			if(certs.size() > 0) {
				displayCertInfos(certs.get(0), false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
			
		// Status and buttons are decided last, after the certificates are loaded.
		startLogin();
	}

	/**
	 * Resets the attempt counter and records the login and PIN on the service before the
	 * asynchronous token fetch; the PIN passed on is read back from the service.
	 */
	private void onLoginSuccess(String pin) {
		tokenService.reinitLoginAttempt();
		tokenService.setLoggedIn(true);
		tokenService.setPin(pin);
		delegate.getMainController().startThrobber(delegate.translate("getToken.inProgress") + " " + delegate.translate("pls.wait"));
		ClientScheduledService.builder(tokenService.getUserTokenSupplier(delegate)).onSuccess(t -> onGetTokenSuccess.accept(tokenService.getPin(), t)).onFailed(onGetTokenFailure).build().run();
	}

	/**
	 * Unlock is always hidden here, Renew follows the main controller's flag, and Change PIN is
	 * hidden for IAS-ECC tokens. Both status style classes are removed so the caller adds exactly
	 * one.
	 */
	private void manageButtons() {		
		changeButtonVisibility(unlock, false);
		changeButtonVisibility(renew, delegate.getMainController().isRenewActivated());
		changeButtonVisibility(changePin, !PKCS11TokenIASECC.class.isInstance(delegate.getUserToken().get()));
		tokenStatus.getStyleClass().removeAll("token-status-ok", "token-status-nok");
	}

	/**
	 * The service stays logged in, so the restarted startLogin does not reopen the login pane.
	 */
	private void showActions() {
		loginContentController.getMainPane().toBack();
		stopAndGoBack();		
	}
	
	private void goBackToDashboard() {
		logout();
		stopAndGoBack();
	}

	/**
	 * Restarts with isAtInsertion false so the current tokenService is kept.
	 */
	private void stopAndGoBack() {
		delegate.getMainController().stopThrobber();
		start(delegate, false);
	}
	
	/**
	 * Does nothing unless the service reports a login. The token is logged out before the service,
	 * so if the token call throws, the service still counts as logged in.
	 */
	private void logout() {
		if(tokenService.isLoggedIn()) {
			try {
				delegate.getUserToken().get().logout();
				tokenService.logout();
			}
			catch (TokenException e) {
				LOGGER.error("Error while logging out", e);
			}
		}
	}
	
	/**
	 * Counts the attempt and clears the locked flag, so only a LOCKED_PIN error in this call
	 * leaves the service locked. An exception that is not a PKCS11Exception, or an unmatched code,
	 * shows its raw message.
	 */
	private void handleFailedLogin(Throwable t) {
		tokenService.incrementLoginAttempt();
		tokenService.setLocked(false);

		String message = t.getMessage();
		if(t instanceof PKCS11Exception) {
	
			if(PKCS11Message.ErrorCode.WRONG_PIN.getLabel().equals(message)) {
				message = delegate.translate("error.invalidPin");
				// remaining attempts before the PIN gets locked
				message = MessageFormat.format(message, 5 - tokenService.getLoginAttempt());
			}
	
			else if(PKCS11Message.ErrorCode.LOCKED_PIN.getLabel().equals(message)) {
				tokenService.setLocked(true);
				message = delegate.translate("error.lockedPin");
				tokenService.reinitLoginAttempt();
			}
		}
		// A locked token leaves the login pane and restarts the actions through the main
		// controller; otherwise the login form is shown again.
		Runnable callback;
		if(tokenService.isLocked()) callback = () -> {
			loginContentController.getMainPane().toBack();
			delegate.getMainController().startActionsAfterInit();
		};
		else callback = () -> loginContentController.start(this);
		delegate.getMainController().showError(message, Optional.of(callback));
	}

	/**
	 * Checks run in a fixed order: a locked user PIN wins over expired certificates, which wins
	 * over the activation check. An absent user token makes get() throw, which lands in the
	 * generic error branch.
	 */
	private void startLogin() {
		try {
			IPKCS11Token token = delegate.getUserToken().get();
			if(token.isUserPINLocked()) handleLockedToken();
			else if(tokenService.isAllCertificatesExpired())  handelAllExpiredCertificates();
			else if(token.isActivated()) { // check revocation
				// Login opens only when the service is not already logged in, which lets restarts
				// after a login skip it.
				if(!tokenService.isLoggedIn()) loginContentController.start(this);
				manageButtons();
				if(tokenService.isRevoked()) {
					tokenStatus.getStyleClass().add("token-status-nok");
					status.setText(delegate.translate("action.status.revoked").toUpperCase());
				}
				else {
					status.setText(delegate.translate("action.status.ready").toUpperCase());
					tokenStatus.getStyleClass().add("token-status-ok");
				}
			}
			else handleNotActivatedToken();
		}
		catch(PKCS11Token.UnknownTokenException e) {
			handleNotActivatedToken();
		}
		catch (Exception e) {
			LOGGER.error("Error while getting user token", e);
			delegate.getMainController().showError(delegate.translate("error.cannotGetTokenInfo"));
		}

	}
	
	/**
	 * Change PIN visibility is left as it was.
	 */
	private void handleNotActivatedToken() {
		changeButtonVisibility(unlock, false);
		changeButtonVisibility(renew, false);
		status.setText(delegate.translate("error.notActivatedToken"));
	}
	
	/**
	 * Change PIN stays available while unlock and renew are hidden.
	 */
	private void handelAllExpiredCertificates() {
		tokenStatus.getStyleClass().add("token-status-nok");
		changeButtonVisibility(unlock, false);
		changeButtonVisibility(renew, false);
		changeButtonVisibility(changePin, true);
		status.setText(delegate.translate("action.status.expired").toUpperCase());
	}
	
	/**
	 * Change PIN is disabled but keeps its visibility. An initialized, up-to-date delegate offers
	 * unlock, an outdated one offers nothing, and an uninitialized one offers renew with the
	 * server-down status. Only the first branch upper-cases its status text.
	 */
	private void handleLockedToken() {
		changePin.setDisable(true);
		tokenStatus.getStyleClass().add("token-status-nok");
		if(delegate.isInitialized()) {
			if(delegate.isUpToDate()) {
				changeButtonVisibility(unlock, true);
				changeButtonVisibility(renew, false);
				status.setText(delegate.translate("action.status.locked").toUpperCase());
			} else {
				changeButtonVisibility(unlock, false);
				changeButtonVisibility(renew, false);
				status.setText(delegate.translate("action.status.locked.versionObsolete"));
			}
		} else {
			changeButtonVisibility(unlock, false);
			changeButtonVisibility(renew, true);
			status.setText(delegate.translate("action.status.locked.serverDown"));
		}
	}

	/**
	 * A listing failure is logged and leaves the list empty. Each thumbnail is built in its own
	 * try, so one bad certificate is skipped without stopping the rest.
	 */
	private void showCerts() {		
		certs = new ArrayList<X509Certificate>();
		delegate.getUserToken().ifPresent(t -> {try {
			certs.addAll(delegate.getCertificateService().listCertificate(t));
		} 
		catch (Exception e) {
			LOGGER.error("Error while getting token's certificate", e);
		}});
		

		// load thumbnails in grid
		certs.stream().forEach(c -> {
			try {
				CertificateThumbnail thumbnail = new CertificateThumbnail();
				ThumbnailController controller = thumbnail.getLoader().getController();
				controller.setDelegate(delegate);
				controller.setSubjectDN(CertificateUtil.getCN(c.getSubjectDN()));
				controller.setIssuerDN(CertificateUtil.getCN(c.getIssuerDN()));
				controller.setNotAfter(c.getNotAfter());
				controller.setStrategies(CertificateUtil.readExtendendKeyUsage(c), CertificateUtil.readKeyUsage(c));
				controller.setCertificate(c);

				// set thumbnail's callback (show certificate infos)
				controller.setClickCallback((cert) -> {
					try {
						displayCertInfos(cert, true);
					}
					catch (Exception e1) {
						LOGGER.error("Error while displaying certificate infos", e1);
					}
				});

				// add thumbnail to grid
				addToGrid(thumbnail);
			}

			catch (Exception e) {
				LOGGER.error("Error while loading certificate thumbnail", e);
			}

		});
	}

	/**
	 * Subject and issuer are both reduced to their CN for the header labels.
	 */
	private void displayCertInfos(X509Certificate c, boolean showPopup) throws Exception {
		cn.setText(CertificateUtil.getCN(c.getSubjectDN()));
		issuer.setText(CertificateUtil.getCN(c.getIssuerDN()));

		if(showPopup) showCertPopup(c);
	}

	private void showCertPopup(X509Certificate c) throws Exception {
		delegate.getMainController().startCertificateView(c);
	}

	/**
	 * Stacks thumbnails in column 0, one per row.
	 */
	private void addToGrid(Node node) {
		grid.add(node, 0, count);
		count++;
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// Adjusts the renew tooltip's timing, then detaches all tooltips from the wrapper label.
		TooltipUtil.hackTooltipStartTiming(renewTooltip);
		renewWrapper.setTooltip(null);
	}

	@Override
	public void handleCancel() {
	}

	/**
	 * unlockCallback runs only if the user confirms the message dialog.
	 */
	public void handleUnlock() {
		String confirmTitle = delegate.translate("action.unlock.confirmTitle");
		String confirmMsg = delegate.translate("action.unlock.confirmMsg");
		delegate.getMainController().showMsg(confirmTitle, confirmMsg, Optional.of(() -> unlockCallback.accept(null)));
	}

	public void handleRenew() {
		renewCallback.accept(null);
	}

	public void handleChangePin() {
		changePinCallback.accept(null);
	}

	/**
	 * Clearing managed removes a hidden button from layout so it takes no space; disabling also
	 * stops it from receiving clicks.
	 */
	private void changeButtonVisibility(Button button, boolean isVisible) {
		button.setDisable(!isVisible);
		button.setVisible(isVisible);
		button.setManaged(isVisible);
	}
}
