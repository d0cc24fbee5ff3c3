/*
 * Drives a one-time-password authentication step. It masks the user's contact, sets the labels and
 * styling for an email or phone channel, and enables validation only once the code field has text.
 * Pressing Enter or the validate button runs the subclass's auth through a scheduled service while
 * the throbber shows. Both the success and error paths stop the throbber before handing back to
 * the workflow step base class. start must be called first, since it wires the field listener and
 * fills the labels.
 */
package com.ixlalor.certeurope.trustedkeymanager.controller.activation;

import com.google.common.base.Preconditions;
import com.ixlalor.certeurope.framework.client.controller.workflow.AbstractWorkflowController;
import com.ixlalor.certeurope.framework.client.controller.workflow.AbstractWorkflowStepController;
import com.ixlalor.certeurope.framework.client.service.ClientScheduledService;
import com.ixlalor.certeurope.ra.client.user.model.ContactInfo;
import com.ixlalor.certeurope.trustedkeymanager.TrustedKeyManagerDelegate;
import com.ixlalor.certeurope.trustedkeymanager.controller.util.StepController;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public abstract class AbstractAuthenticationActivationController<T extends AbstractWorkflowController> extends
		AbstractWorkflowStepController<T, Void> {
	private final static Logger LOGGER = LoggerFactory
			.getLogger(AbstractAuthenticationActivationController.class);
	private static final String OBF_CHAR = "*";
	private static final int OBF_LIMIT = 6;

	/**
	 * Delivery channel of the code; each constant carries the style class that sets the vector
	 * pane's background.
	 */
	protected enum VECTOR {
		MAIL("email-vector"), PHONE("phone-vector");

		private String background;

		public String getBackground() {
			return background;
		}

		private VECTOR(String background) {
			this.background = background;
		}
	}

	@FXML
	protected TextField otpField;

	@FXML
	protected Button validateButton;

	@FXML
	protected Label help1;

	@FXML
	protected Label help2;

	@FXML
	protected Label help4;

	@FXML
	protected AnchorPane vector;

	@FXML
	protected StepController stepContentController;

	/**
	 * The info argument must be non-null; a contact type of "phone" in any letter case selects the
	 * phone channel, and any other value falls back to email.
	 */
	public void start(final T parent, ContactInfo info) {
		Preconditions.checkArgument(Objects.nonNull(info));
		super.start(parent);
		otpField.setText("");
		otpField.textProperty().addListener(
				(observable, oldValue, newValue) -> validateButton.setDisable(!validateOTP(newValue)));
		validateButton.setDisable(true);
		otpField.requestFocus();
		help2.setText(obfuscateContact(info.getContact()));
		initVector(info.getContactType().equalsIgnoreCase("phone") ? VECTOR.PHONE : VECTOR.MAIL);
		stepContentController.goToStep(StepController.STEP.STEP1);
	}

	/**
	 * Keeps the first and last three characters and adds one star for each character beyond six,
	 * so "0612345678" becomes "061****678"; a contact under three characters makes substring
	 * throw.
	 */
	protected String obfuscateContact(String contact) {
		StringBuilder sb = new StringBuilder();
		sb.append(contact.substring(0, 3));
		for (int i = 0; i < contact.length() - OBF_LIMIT; i++)
			sb.append(OBF_CHAR);
		sb.append(contact.substring(contact.length() - 3, contact.length()));
		return sb.toString();
	}

	protected boolean validateOTP(String otp) {
		return StringUtils.hasText(otp);
	}

	/**
	 * Removes every channel's background class before adding the chosen one, so the pane carries
	 * exactly one even when start runs again.
	 */
	protected void initVector(VECTOR vector) {
		Preconditions.checkArgument(Objects.nonNull(vector));

		String msg = getParent()
				.getDelegate()
				.translate(
						vector.equals(VECTOR.MAIL) ? "activation.otp.help1.email" : "activation.otp.help1.phone");
		String info = getParent()
				.getDelegate()
				.translate(vector.equals(VECTOR.MAIL) ? "activation.otp.info.email" : "activation.otp.info.phone");

		this.help1.setText(msg);
		this.help4.setText(info);

		this.vector.getStyleClass().removeAll(
				Arrays.asList(VECTOR.values()).stream().map(v -> v.getBackground())
						.collect(Collectors.toList()));
		this.vector.getStyleClass().add(vector.getBackground());
	}

	@Override
	public void handleKeyPressed(KeyEvent e) {
		if (e.getCode().equals(KeyCode.ENTER)) {
			handleValidate();
		}
	}

	/**
	 * Does nothing while the field is blank; otherwise auth runs through the scheduled service and
	 * its outcome is routed to success or error.
	 */
	public void handleValidate() {
		String otp = otpField.getText();
		if (validateOTP(otp)) {
			T parent = getParent();
			TrustedKeyManagerDelegate delegate = (TrustedKeyManagerDelegate) parent.getDelegate();
			delegate.startThrobber();
			delegate.getServiceManager().getActivationService();
			ClientScheduledService.builder(() -> {
				auth(otp);
				return null;
			}).onSuccess(o -> success()).onFailed(e -> error(e)).build().run();
		}
	}

	/**
	 * Performs the actual verification of the code; an exception thrown here sends the flow to
	 * error.
	 */
	protected abstract void auth(String otp);

	@Override
	public void error(Throwable e) {
		getParent().getDelegate().getMainController().stopThrobber();
		super.error(e);
	}

	@Override
	public void success() {
		getParent().getDelegate().getMainController().stopThrobber();
		super.success();
	}

	public void handleCancel() {
		getParent().handleCancel();
	}
}
