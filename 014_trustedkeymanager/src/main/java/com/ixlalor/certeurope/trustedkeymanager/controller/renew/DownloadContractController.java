/*
 * Saves the signed contract at the end of the renewal workflow. `start` must run before
 * `download`, because `download` reads the document and token service that `start` sets.
 * `download` asks for a folder and writes the document bytes there as a PDF named after the
 * holder's first and last names and today's date. It then opens the folder and the file and
 * enables the end button, which `finish` uses to report success to the workflow.
 */
package com.ixlalor.certeurope.trustedkeymanager.controller.renew;

import com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.Document;
import com.ixlalor.certeurope.framework.client.controller.workflow.AbstractWorkflowStepController;
import com.ixlalor.certeurope.ra.api.common.model.HolderInfo;
import com.ixlalor.certeurope.trustedkeymanager.controller.util.StepController;
import com.ixlalor.certeurope.trustedkeymanager.service.impl.StdTokenService;
import com.ixlalor.certeurope.trustedkeymanager.util.zip.FileUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.input.KeyEvent;
import javafx.stage.DirectoryChooser;

import org.apache.commons.io.FileUtils;

/**
 * Controller class corresponding to the download contract signed step.
 */
public class DownloadContractController extends AbstractWorkflowStepController<RenewController, Void> {

    @FXML
    private Button end;

    @FXML
    private StepController stepContentController;

    private Document document;

    private StdTokenService tokenService;

    /**
     * The end button stays disabled until a copy has been written, so the user cannot leave this
     * step without saving. Steps 4 and 5 are enabled and step 5 is shown.
     */
    public void start(final RenewController parent, final Document document) {
        super.start(parent);
        this.document = document;
        this.end.setDisable(true);
        stepContentController.enableStep(StepController.STEP.STEP4, true);
        stepContentController.enableStep(StepController.STEP.STEP5, true);
        stepContentController.goToStep(StepController.STEP.STEP5);
        // This cast requires the service manager to return a `StdTokenService`; any other
        // implementation throws `ClassCastException` here.
        this.tokenService = (StdTokenService) parent.getDelegate().getServiceManager().getTokenService();
    }

    @Override
    public void handleKeyPressed(KeyEvent e) {

    }

    public void download() {
        DirectoryChooser directoryChooser = new DirectoryChooser();
        directoryChooser.setTitle(getParent().getDelegate().translate("renew.download.selectDir"));
        // `showDialog` returns null when the user cancels, and then the method does nothing.
        File directory = directoryChooser.showDialog(null);
        if (Objects.nonNull(directory) && directory.exists()) {
            HolderInfo holder = tokenService.getUserDetails().getHolderInfo();
            // The name is prefix_First_Last_yyyyMMdd.pdf, with the date taken from the current
            // day.
            File signedContract = FileUtil.renameIfExists(new File(directory, "REABONNEMENT_" + holder.getFirstname() + "_"
                    + holder.getLastname() + "_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".pdf"));
            try {
                FileUtils.writeByteArrayToFile(signedContract, this.document.getContent());
                getParent().getDelegate().getMainController().openFile(directory);
                getParent().getDelegate().getMainController().openFile(signedContract);
                this.end.setDisable(false);
            } catch (IOException e) {
                getParent().getDelegate().getMainController().showError(
                        "Error while downloading a copy of your signed contract on disk.");
            }
        }
    }

    public void finish() {
        this.success();
    }

}
