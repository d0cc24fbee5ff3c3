/*
 * Renewal step that shows the holder's name, company name and company identifier from a
 * RequestInfo and asks the user to confirm them (ok) or reject them (ko) before going on.
 */
package com.ixlalor.certeurope.trustedkeymanager.controller.renew;

import com.ixlalor.certeurope.framework.client.controller.workflow.AbstractWorkflowStepController;
import com.ixlalor.certeurope.trustedkeymanager.common.RequestInfo;
import com.ixlalor.certeurope.trustedkeymanager.controller.util.StepController;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.input.KeyEvent;

public class DisplayTokenRequestController extends AbstractWorkflowStepController<RenewController, Void> {

    @FXML
    private StepController stepContentController;

    @FXML
    private RadioButton ok, ko;

    @FXML
    private Label name, company, siren;


    /**
     * Enables steps four and five in the step bar but shows step two. The holder name is the first
     * and last name joined by a space.
     */
    public void start(RenewController parent, RequestInfo requestInfo) {
        super.start(parent);
        this.stepContentController.enableStep(StepController.STEP.STEP4, true);
        this.stepContentController.enableStep(StepController.STEP.STEP5, true);
        this.stepContentController.goToStep(StepController.STEP.STEP2);

        name.setText(requestInfo.getHolderInfo().getFirstname() + " " + requestInfo.getHolderInfo().getLastname());
        company.setText(requestInfo.getCompanyInfo().getName());
        siren.setText(requestInfo.getCompanyInfo().getSiren());
    }

    @Override
    public void handleKeyPressed(KeyEvent e) {

    }

    /**
     * ko is checked first, so if both are selected the parent's obsolete-data handling wins. With
     * neither selected, a translated alert is shown and the step stays put.
     */
    public void handleNext() {
        if (ko.isSelected()) {
            this.getParent().handleObsoleteData();
        } else if (ok.isSelected()) {
            success();
        } else {
            this.getParent().getDelegate().getMainController().showMsg(
                    this.getParent().getDelegate().getI18nService().translate("error"),
                    this.getParent().getDelegate().getI18nService().translate("renew.displayToken.alert"), false);
        }
    }

    /**
     * Clears both choices, so handleNext shows the alert again until one is picked.
     */
    public void reinitializeStep() {
        ok.setSelected(false);
        ko.setSelected(false);
    }

    public void handleCancel() {
        this.getParent().handleCancel();
    }

    public StepController getStepContentController() {
        return stepContentController;
    }
}
