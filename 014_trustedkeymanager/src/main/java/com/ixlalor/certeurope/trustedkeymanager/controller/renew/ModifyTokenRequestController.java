/*
 * Shows the renewal request form, prefilled from a `RequestInfo`, and turns the edited values into
 * a `RenewRequest` passed to the workflow once the user confirms. `start` calls `init`, which
 * rebuilds the list of validated controls, loads the sorted countries, sets field limits and
 * messages, and keeps next disabled until the user scrolls to the bottom. When the token status is
 * RENEW_TO_SIGN, the fields are read-only, the OTP choice is hidden and the stored OTP contact is
 * kept. Otherwise email, mobile and the OTP choice are also validated. The `controls` list is
 * shared by `start`, `isFormValid` and `reinitializeStep`.
 */
package com.ixlalor.certeurope.trustedkeymanager.controller.renew;

import com.ixlalor.certeurope.framework.client.controller.workflow.AbstractWorkflowStepController;
import com.ixlalor.certeurope.ra.api.common.model.CompanyInfo;
import com.ixlalor.certeurope.ra.api.common.model.HolderInfo;
import com.ixlalor.certeurope.ra.client.user.model.RenewRequest;
import com.ixlalor.certeurope.trustedkeymanager.TrustedKeyManagerDelegate;
import com.ixlalor.certeurope.trustedkeymanager.common.Country;
import com.ixlalor.certeurope.trustedkeymanager.common.RequestInfo;
import com.ixlalor.certeurope.trustedkeymanager.controller.util.StepController;
import com.ixlalor.certeurope.trustedkeymanager.fieldcontrol.CustomTextField;
import com.ixlalor.certeurope.trustedkeymanager.fieldcontrol.EmailTextField;
import com.ixlalor.certeurope.trustedkeymanager.fieldcontrol.PhoneTextField;
import com.ixlalor.certeurope.trustedkeymanager.fieldcontrol.PostalCodeTextField;
import com.ixlalor.certeurope.trustedkeymanager.fieldcontrol.listener.SelectKeyComboBoxListener;
import com.ixlalor.certeurope.trustedkeymanager.fieldcontrol.util.FieldErrorHandler;
import com.ixlalor.certeurope.trustedkeymanager.fieldcontrol.util.TooltipUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;

import org.apache.commons.lang3.StringUtils;

public class ModifyTokenRequestController extends AbstractWorkflowStepController<RenewController, RenewRequest> {

    /**
     * These indices follow the order in which the options are added to the OTP combo box in
     * `init`: mail first, then mobile.
     */
    private static final int INDEX_EMAIL_FOR_OTP = 0;
    private static final int INDEX_MOBILE_FOR_OTP = 1;

    @FXML
    private StepController stepContentController;

    @FXML
    private ScrollPane scrollPane;

    /* The various form controls */
    @FXML
    private CustomTextField company;
    @FXML
    private CustomTextField address;
    @FXML
    private PostalCodeTextField postalCode;
    @FXML
    private CustomTextField city;
    @FXML
    private ComboBox<Country> country;
    @FXML
    private CustomTextField firstname;
    @FXML
    private CustomTextField lastname;
    @FXML
    private EmailTextField email;
    @FXML
    private ImageView mobileHelp;
    @FXML
    private PhoneTextField mobile;
    @FXML
    private ComboBox<String> otp;

    @FXML
    private Label otpContact;

    /* The next button */
    @FXML
    private Button next;

    /* The various form controls to be checked for invalid data */
    private List<Control> controls = new ArrayList<>(10);

    private TrustedKeyManagerDelegate delegate;

    /**
     * Set by `start`, and read by `handleNext` for the parent id and the SIREN. `reinitializeStep`
     * sets it to null.
     */
    private RequestInfo requestInfo;

    private void init() {
        // Store the various form controls to be checked for invalid data
        controls.clear();
        // The list is emptied first so that a restarted step does not keep the email, mobile and
        // OTP entries added by an earlier `start`.
        controls.add(company);
        controls.add(address);
        controls.add(postalCode);
        controls.add(city);
        controls.add(country);
        controls.add(firstname);
        controls.add(lastname);

        // The delegate is stored here; `start` uses it right after `init` for the country lookup,
        // so `init` must run first.
        delegate = this.getParent().getDelegate();

        // Add the sorted list of countries to the combobox
        List<Country> countries = new LinkedList<Country>(delegate.getServiceManager().getCountryService().getCountries().values());
        // The sort uses `Country`'s natural ordering.
        Collections.sort(countries);
        country.setItems(FXCollections.observableArrayList(countries));

        // Add listener to the country combobox
        new SelectKeyComboBoxListener(country, city, email, delegate.translate("error.blank"));

        // Add tooltip to mobileHelp image view
        Tooltip tooltip = new Tooltip();
        tooltip.setText(delegate.translate("renew.mobile.help"));
        TooltipUtil.hackTooltipStartTiming(tooltip);
        Tooltip.install(mobileHelp, tooltip);

        // Add options in the OTP send combobox
        ObservableList<String> options = FXCollections.observableArrayList(delegate.translate("renew.otp.mail"), delegate.translate("renew.otp.mobile"));
        otp.setItems(options);

        // Add listener to the OTP send combobox
        new SelectKeyComboBoxListener(otp, mobile, null, delegate.translate("error.blank"));

        // Set mandatory and custom error messages on form controls
        for (Control control : controls) {
            // Only `CustomTextField` instances receive these messages; the country combo box is
            // skipped.
            if (control instanceof CustomTextField) {
                ((CustomTextField) control).setMandatoryErrorMsg(delegate.translate("error.blank"));
                ((CustomTextField) control).setCustomErrorMsg(delegate.translate("error.invalidFormat"));
            }

        }

        // Set max length and custom error messages on PostalCodeTextField
        postalCode.setMaxLength(5);
        // This runs after the loop, so if the loop gave the postal code the generic invalid-format
        // message, this more specific one replaces it.
        postalCode.setCustomErrorMsg(delegate.translate("error.postalCode"));

        // Set max length (ten digits max) and custom error messages on mobile
        mobile.setMaxLength(10);
        mobile.setCustomErrorMsg(delegate.translate("error.phone"));

        // Set custom error messages on email
        email.setCustomErrorMsg(delegate.translate("error.email"));

        // Disable next button
        next.setDisable(true);

        // Listens to the vertical scroll bar and when at the bottom, enable next button
        scrollPane.vvalueProperty().addListener((observable, oldValue, newValue) -> {
            // The button is enabled only when the scroll value exactly equals the maximum, meaning
            // the user reached the bottom. This listener never disables it again.
            if (newValue.doubleValue() == scrollPane.getVmax()) {
                next.setDisable(false);
            }
        });

    }

    public void start(final RenewController parent, final RequestInfo requestInfo) {
        super.start(parent);
        init();
        this.requestInfo = requestInfo;
        // `requestInfo` must carry non-null company and holder info, or these calls throw.
        company.setText(requestInfo.getCompanyInfo().getName());
        address.setText(requestInfo.getHolderInfo().getAddress());
        postalCode.setText(requestInfo.getHolderInfo().getPostalCode());
        city.setText(requestInfo.getHolderInfo().getCity());
        // The country code is upper-cased before the map lookup, so "fr" finds the entry keyed
        // "FR". A code not in the map leaves the combo box with no value.
        country.setValue(delegate.getServiceManager().getCountryService().getCountries().get(StringUtils.upperCase(requestInfo.getHolderInfo().getCountry())));
        firstname.setText(requestInfo.getHolderInfo().getFirstname());
        lastname.setText(requestInfo.getHolderInfo().getLastname());
        email.setText(requestInfo.getHolderInfo().getEmail());
        mobile.setText(requestInfo.getHolderInfo().getCell());
        otpContact.setText(requestInfo.getHolderInfo().getOtpContact());
        // Exactly one of the two containers is visible: the OTP choice when the status is not
        // RENEW_TO_SIGN, the fixed OTP contact label when it is.
        showNodeById("#otpContainer", !tokenStatusIsRenewToSign());
        showNodeById("#otpContactContainer", tokenStatusIsRenewToSign());
        // In RENEW_TO_SIGN, email, mobile and OTP are not added to `controls`, so `isFormValid`
        // does not check them.
        if (tokenStatusIsRenewToSign()) {
            setupFieldsForRenewToSign();
        } else {
            controls.add(email);
            controls.add(mobile);
            controls.add(otp);
        }
        stepContentController.enableStep(StepController.STEP.STEP4, true);
        stepContentController.enableStep(StepController.STEP.STEP5, true);
        stepContentController.goToStep(StepController.STEP.STEP3);
    }

    /** Shows or hides (leaving no gap) the field of this id: each start shows the fields of the current status. */
    private void showNodeById(String id, boolean shown) {
        // The main pane must contain a node with this id; otherwise `lookup` gives null and the
        // next line throws.
        Node container = getMainPane().lookup(id);
        container.setVisible(shown);
        container.setManaged(shown);
    }

    private void setupFieldsForRenewToSign() {
        company.setEditable(false);
        address.setEditable(false);
        postalCode.setEditable(false);
        city.setEditable(false);
        // The country is a combo box, so it is disabled rather than made non-editable.
        country.setDisable(true);
        firstname.setEditable(false);
        lastname.setEditable(false);
        email.setEditable(false);
        mobile.setEditable(false);
    }

    @Override
    public void handleKeyPressed(KeyEvent e) {
    }

    public void handleNext() {
        // Because of `&&`, `isOtpValid` runs only when every other field is valid, so OTP error
        // styles appear only after the rest of the form passes.
        if (this.isFormValid() && this.isOtpValid()) {
            RenewRequest renewRequest = new RenewRequest();
            renewRequest.setHolderInfo(this.getUpdatedHolder());
            renewRequest.setCompanyInfo(this.getUpdatedCompany());
            renewRequest.setParentId(requestInfo.getId());
            // The callback runs only if the user confirms the message. It disables next before
            // reporting success so the request is not submitted twice.
            Runnable callback = () -> {
                this.next.setDisable(true);
                this.success(renewRequest);
            };
            delegate.getMainController().showMsg(delegate.translate("warning"), delegate.translate("renew.information"), true, Optional.of(callback));
        } else {
            // On failure the view scrolls to the bottom, so the next button stays reachable while
            // the errors are shown.
            scrollPane.setVvalue(scrollPane.getVmax());
            delegate.getMainController().showMsg(delegate.translate("error.invalidForm"), delegate.translate("error.mandatoryFields"), false);
        }
    }

    private HolderInfo getUpdatedHolder() {
        HolderInfo updatedHolderInfo = new HolderInfo();
        updatedHolderInfo.setFirstname(StringUtils.trim(this.firstname.getText()));
        updatedHolderInfo.setLastname(StringUtils.trim(this.lastname.getText()));
        updatedHolderInfo.setAddress(StringUtils.trim(this.address.getText()));
        updatedHolderInfo.setPostalCode(StringUtils.trim(this.postalCode.getText()));
        updatedHolderInfo.setCity(StringUtils.trim(this.city.getText()));
        // This throws if no country is selected.
        updatedHolderInfo.setCountry(StringUtils.trim(this.country.getValue().getShortValue()));
        updatedHolderInfo.setEmail(StringUtils.trim(this.email.getText()));
        updatedHolderInfo.setCell(StringUtils.trim(this.mobile.getText()));
        if (tokenStatusIsRenewToSign()) {
            updatedHolderInfo.setOtpContact(otpContact.getText());
        } else {
            // Index 0 selected gives the email; any other selection gives the mobile number. For
            // example, choosing the mobile option (index 1) stores the trimmed cell value.
            updatedHolderInfo.setOtpContact(otp.getSelectionModel().isSelected(INDEX_EMAIL_FOR_OTP) ? updatedHolderInfo.getEmail() : updatedHolderInfo.getCell());
        }
        return updatedHolderInfo;
    }

    private CompanyInfo getUpdatedCompany() {
        CompanyInfo updatedCompanyInfo = new CompanyInfo();
        updatedCompanyInfo.setName(StringUtils.trim(this.company.getText()));
        // The SIREN has no form field, so it is copied unchanged from the original request.
        updatedCompanyInfo.setSiren(requestInfo.getCompanyInfo().getSiren());
        return updatedCompanyInfo;
    }

    private boolean isFormValid() {
        boolean isValid = true;
        for (Control c : controls) {
            // A true result from `applyErrorStyle` means the field has an error. The loop does not
            // stop at the first error, so every invalid field gets styled.
            boolean isCurrentFieldValid = !FieldErrorHandler.applyErrorStyle(c);
            isValid = isValid && isCurrentFieldValid;
        }
        return isValid;
    }

    private boolean isOtpValid() {
        // The index is -1 when nothing is selected, which falls through to `unknownOtpIndex`.
        int otpIndex = otp.getSelectionModel().getSelectedIndex();
        if ( tokenStatusIsRenewToSign() ) {
            return true;
        }
        if (otpIndex == INDEX_EMAIL_FOR_OTP) {
            return isCustomTextFieldValid(email);
        } else if (otpIndex == INDEX_MOBILE_FOR_OTP) {
            return isCustomTextFieldValid(mobile);
        } else {
            return unknownOtpIndex();
        }
    }

    /**
     * Only blankness is checked here. A blank field marks both that field and the OTP combo box,
     * linking the error to the chosen channel.
     */
    private boolean isCustomTextFieldValid(CustomTextField customTextField) {
        if (StringUtils.isBlank(customTextField.getText())) {
            FieldErrorHandler.addErrorStyle(customTextField);
            FieldErrorHandler.addErrorStyle(otp);
            return false;
        } else {
            return true;
        }
    }

    private boolean unknownOtpIndex() {
        FieldErrorHandler.addErrorStyle(email);
        FieldErrorHandler.addErrorStyle(mobile);
        FieldErrorHandler.addErrorStyle(otp);
        return false;
    }

    private boolean tokenStatusIsRenewToSign() {
        // The constant is on the left, so a null token status gives false instead of throwing.
        return "RENEW_TO_SIGN".equals(delegate.getMainController().getTokenStatus());
    }

    public void handleCancel() {
        this.getParent().handleCancel();
    }

    /**
     * Each control is treated as either a `TextField` or a `ComboBox`; any other `Control` type in
     * the list would throw `ClassCastException`. Text is cleared, selections are removed, error
     * styles are dropped and the view scrolls back to the top.
     */
    public void reinitializeStep() {
        for (Control c : controls) {
            if (c instanceof TextField) {
                ((TextField) c).setText(null);
            } else {
                ((ComboBox<?>) c).getSelectionModel().clearSelection();
            }
            FieldErrorHandler.removeErrorStyle(c);
        }
        this.scrollPane.setVvalue(this.scrollPane.getVmin());
        requestInfo = null;
    }

}
