/*
 * Shows the OTP entry step. start fills the help texts from the contact info returned by the OTP
 * request, masks the contact, and enables the validate button only while the field has text.
 * Validation sends the OTP through the activation service on a background service while a throbber
 * is shown. Success or failure stops the throbber and reports to the parent through the inherited
 * step callbacks.
 */
package com.ixlalor.certeurope.trustedkeymanager.controller.activation;

import com.google.common.base.Preconditions;
import com.ixlalor.certeurope.framework.client.controller.workflow.AbstractWorkflowStepController;
import com.ixlalor.certeurope.framework.client.service.ClientScheduledService;
import com.ixlalor.certeurope.ra.client.user.model.ContactInfo;
import com.ixlalor.certeurope.trustedkeymanager.ITrustedKeyManagerDelegate;
import com.ixlalor.certeurope.trustedkeymanager.controller.util.StepController;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

import javafx.concurrent.WorkerStateEvent;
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

public class AuthenticationActivationController extends AbstractWorkflowStepController<ActivationController> {
    private static final Logger LOGGER = LoggerFactory.getLogger(AuthenticationActivationController.class);
    @FXML
    private TextField otpField;
    @FXML
    private Button validateButton;
    @FXML
    private Label help1;
    @FXML
    private Label help2;
    @FXML
    AnchorPane vector;
    @FXML
    StepController stepContentController;
    private static final String OBF_CHAR = "*";
    private static final int OBF_LIMIT = 6;

    public void start(ActivationController parent, ContactInfo info) {
        // info must be non-null; in ACTIVATION mode it comes from the start step's success
        // callback.
        Preconditions.checkArgument(Objects.nonNull(info));
        super.start(parent);
        otpField.setText("");
        otpField.textProperty().addListener((observable, oldValue, newValue) -> {
            // hasText needs at least one non-whitespace character, so a field holding only spaces
            // keeps the button disabled.
            validateButton.setDisable(!validateOTP(newValue));
        });
        validateButton.setDisable(true);
        otpField.requestFocus();
        // Set contact
        help2.setText(obfuscateContact(info.getContact()));
        // Set vector
        initVector(info.getContactType().equalsIgnoreCase("phone") ? VECTOR.PHONE : VECTOR.MAIL);
        stepContentController.goToStep(StepController.STEP.STEP1);
    }

    public void initVector(VECTOR vector) {
        Preconditions.checkArgument(Objects.nonNull(vector));
        String msg = getParent().getDelegate().translate(VECTOR.MAIL.equals(vector) ? "activation.otp.help1.email" : "activation.otp.help1.phone");
        help1.setText(msg);
        // Both vector style classes are removed before the chosen one is added, so repeated calls
        // leave a single background class.
        this.vector.getStyleClass().removeAll(
                Arrays.asList(VECTOR.values()).stream()
                        .map(v -> v.getBackground())
                        .collect(Collectors.toList()));
        this.vector.getStyleClass().add(vector.getBackground());
    }

    /**
     * Keeps the first three and last three characters and puts one asterisk in place of each
     * middle character. A 10-character contact gives 3 kept, 4 asterisks and 3 kept, which matches
     * the input length.
     */
    public String obfuscateContact(String contact) {
        StringBuilder sb = new StringBuilder();
        sb.append(contact.substring(0, 3));
        for (int i = 0; i < contact.length() - OBF_LIMIT; i++) {
            sb.append(OBF_CHAR);
        }
        sb.append(contact.substring(contact.length() - 3, contact.length()));
        return sb.toString();
    }

    @Override
    public void handleKeyPressed(KeyEvent e) {
        if (e.getCode().equals(KeyCode.ENTER)) {
            handleValidate();
        }
    }

    /**
     * The text is checked again here because Enter reaches this method even while the button is
     * disabled.
     */
    public void handleValidate() {
        String otp = otpField.getText();
        if (validateOTP(otp)) {
            ITrustedKeyManagerDelegate delegate = getParent().getDelegate();
            delegate.startThrobber();
            // auth runs in a background service; the throbber started above is stopped in success
            // or error.
            ClientScheduledService.builder(() -> {
                delegate.getActivationService().auth(otp);
            })
                    .onSuccess(this::success)
                    .onFailed(this::error)
                    .build()
                    .run();
        }
    }

    @Override
    public void error(Throwable e) {
        getParent().getDelegate().getMainController().stopThrobber();
        super.error(e);
    }

    private void success(WorkerStateEvent e) {
        getParent().getDelegate().getMainController().stopThrobber();
        success();
    }

    private boolean validateOTP(String otp) {
        return StringUtils.hasText(otp);
    }

    public void handleCancel() {
        getParent().handleCancel();
    }

    /**
     * Each value maps to the CSS style class used as the vector area's background.
     */
    private enum VECTOR {
        MAIL("email-vector"),
        PHONE("phone-vector");

        public String getBackground() {
            return background;
        }

        private String background;

        VECTOR(String background) {
            this.background = background;
        }
    }
}
