/*
 * Step that confirms the user's OTP contact before an OTP is requested. If the token already has a
 * contact, it is shown locked and only next is offered. Otherwise the user types it twice, and
 * validate sends it through the certificate RA service before calling next. next asks the RA
 * service for auth using the token's serial number and UUID. The ContactInfo returned reaches the
 * parent through success; errors go through error, and both stop the throbber that validate and
 * next started.
 */
package com.ixlalor.certeurope.trustedkeymanager.controller.activation.ias;

import com.google.common.base.Strings;
import com.ixlalor.certeurope.framework.client.controller.workflow.AbstractWorkflowStepController;
import com.ixlalor.certeurope.framework.client.service.ClientScheduledService;
import com.ixlalor.certeurope.ra.client.user.model.ContactInfo;
import com.ixlalor.certeurope.ra.client.user.model.UserToken;
import com.ixlalor.certeurope.trustedkeymanager.TrustedKeyManagerDelegate;
import com.ixlalor.certeurope.trustedkeymanager.controller.util.StepController;
import com.ixlalor.certeurope.trustedkeymanager.service.CertificateRAService;
import com.ixlalor.certeurope.trustedkeymanager.service.RAService;

import java.util.Objects;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;

public class OTPUpdateController extends AbstractWorkflowStepController<IASActivationController, ContactInfo> {

	@FXML
	private TextField otpContact;
	@FXML
	private TextField otpContactCheck;
	@FXML
	private VBox check;
	@FXML
	private ImageView change;
	@FXML
	private Button validate;
	@FXML
	private Button next;

	/**
	 * Set by start; next reads its serial number and UUID, so start must precede next.
	 */
	private UserToken userToken;

	@FXML
	private StepController stepContentController;

	public void start(final IASActivationController parent, final UserToken tokenInfo) {
		super.start(parent);
		userToken = tokenInfo;
		// only enabling when the two fields match
		otpContact.textProperty().addListener(
				(observable, oldValue, newValue) -> {
					// Each listener compares its new value with the other field's current text, so
					// an edit in either field rechecks the match; for example, "a" and "ab"
					// disable validate.
					validate.setDisable(!newValue.equals(otpContactCheck.textProperty().get()));
				});
		otpContactCheck.textProperty().addListener(
				(observable, oldValue, newValue) -> {
					validate.setDisable(!newValue.equals(otpContact.textProperty().get()));
				});

		// hiding the buttons, one is replacing the other
		next.setVisible(false);
		validate.setVisible(false);

		if (Objects.nonNull(tokenInfo.getContactInfo())) {
			// Cas où le contact afourni existe déjà, alors on ne permet pas à l'utilisateur de le modifier
			final String contact = tokenInfo.getContactInfo().getContact();
			otpContact.textProperty().setValue(contact);
			otpContactCheck.textProperty().setValue(contact);
			// With a known contact, both fields are filled and the input is disabled. The check
			// box is hidden and unmanaged so it takes no layout space, and validate is removed
			// from layout so only next shows.
			otpContact.setDisable(true);
			check.setVisible(false);
			check.setManaged(false);

			next.setVisible(true);
			validate.setManaged(false);
			validate.setDisable(false);
		} else {
			// mais si l'utilisateur n'as pas encore fourni de contact alors il peut le saisir
			validate.setVisible(true);
			// next is removed from layout, so validate is the only action shown.
			next.setManaged(false);
		}

		// The step indicator moves to the second step in both cases.
		stepContentController.goToStep(StepController.STEP.STEP2);
	}

	/** hack : permet au client d'accéder à la modification d'un contact précédent */
	public void change() {
		// Clearing both fields fires the listeners; validate is then disabled explicitly and the
		// entry controls restored, reversing what start did for a known contact.
		otpContact.setText("");
		otpContactCheck.setText("");
		validate.setDisable(true);
		validate.setVisible(true);
		validate.setManaged(true);
		next.setVisible(false);
		next.setManaged(false);
		otpContact.setDisable(false);
		check.setVisible(true);
		check.setManaged(true);
	}

	/**
	 * si le client se ravise, il est possible de ne pas mettre à jour le contact otp
	 */
	public void cancel() {
		// Only visibility, layout and the field's disabled state are switched back; the field text
		// is left as it is.
		validate.setVisible(false);
		validate.setManaged(false);
		next.setVisible(true);
		next.setManaged(true);
		otpContact.setDisable(true);
		check.setVisible(false);
		check.setManaged(false);
	}

	/** contact envoyé au serveur */
	public void validate() {
		final CertificateRAService certificateRAService = getParent().getDelegate().getServiceManager()
				.getCertificateRAService();
		// This throbber is stopped by success or error, which are reached through next once the
		// update succeeds.
		getParent().getDelegate().getMainController().startThrobber();
		if (otpContact.textProperty().get().equals(otpContact.textProperty().get())) {
			ClientScheduledService.builder(() -> {
				// A successful update calls next, so one validate runs both server calls in turn.
				certificateRAService.updateOTPContact(otpContact.textProperty().get());
				return null;
			}).onSuccess(o -> next()).onFailed(e -> error(e)).build().run();
		}
	}

	/** demande l'otp au serveur */
	public void next() {
		getParent().getDelegate().getMainController().startThrobber();
		final RAService raService = getParent().getDelegate().getServiceManager().getRaService();
		// The ContactInfo returned by requestAuth goes to success, which passes it up to the
		// parent workflow.
		ClientScheduledService.builder(() -> raService.requestAuth(userToken.getSn(), userToken.getUuid()))
				.onSuccess(info -> success(info))
				.onFailed(e -> error(e)).build().run();
	}

	@Override
	public void success(ContactInfo info) {
		getParent().getDelegate().getMainController().stopThrobber();
		super.success(info);
	}

	@Override
	public void error(Throwable e) {
		getParent().getDelegate().getMainController().stopThrobber();
		super.error(e);
	}

	@Override
	public void handleKeyPressed(KeyEvent e) {
		// Enter does nothing while the contact field is empty. With validate hidden it requests
		// the OTP directly; otherwise it validates only while validate is enabled.
		if (e.getCode().equals(KeyCode.ENTER) && !Strings.isNullOrEmpty(otpContact.getText()))
			if (!validate.isVisible())
				next();
			else if (!validate.isDisabled())
				validate();
	}

	public void handleCancel() {
		// Delegates to the activation controller, which restarts at its start step.
		getParent().handleCancel();
	}

}
