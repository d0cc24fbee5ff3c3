/*
 * Renewal step that lists the generated PDF documents and lets the user preview each one and save
 * a zipped copy. Once the acceptance button is selected, it merges them into one contract PDF that
 * becomes this step's result. start fills the list and stores the files and holder names; the
 * download and sign actions build file names from those names and today's date, so they need start
 * to have run. Signing merges into the temp directory, passes the merged path to the parent
 * through success, then deletes the source files.
 */
package com.ixlalor.certeurope.trustedkeymanager.controller.renew;

import com.ixlalor.certeurope.framework.client.controller.workflow.AbstractWorkflowStepController;
import com.ixlalor.certeurope.trustedkeymanager.controller.util.StepController;
import com.ixlalor.certeurope.trustedkeymanager.util.zip.FileUtil;
import com.ixlalor.certeurope.trustedkeymanager.util.zip.ZipUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DisplayPdfController extends AbstractWorkflowStepController<RenewController, String> {

    private static final Logger LOGGER = LoggerFactory.getLogger(DisplayPdfController.class);

    /**
     * Six-digit year, month and day stamp used in both the zip name and the merged PDF name.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyMMdd");

    @FXML
    private VBox pdfList;

    @FXML
    private RadioButton accept;

    @FXML
    private Button sign;

    @FXML
    private StepController stepContentController;

    private List<File> files;

    private String firstname;

    private String lastname;

    /**
     * Enables steps four and five in the step bar and shows step four. The sign button starts
     * disabled and stays that way until activateSign finds the acceptance selected. Existing rows
     * are removed before one row is added per file, so restarting the step does not duplicate
     * rows.
     */
    public void start(RenewController parent, List<File> filesList, String firstname, String lastname) {
        super.start(parent);
        this.stepContentController.enableStep(StepController.STEP.STEP4, true);
        this.stepContentController.enableStep(StepController.STEP.STEP5, true);
        this.stepContentController.goToStep(StepController.STEP.STEP4);

        this.sign.setDisable(true);

        this.files = filesList;
        this.firstname = firstname;
        this.lastname = lastname;
        pdfList.getChildren().removeAll(pdfList.getChildren());
        for (File file : filesList) {
            pdfList.getChildren().add(createPdfHboxLine(file));
        }

    }

    /**
     * Builds one row: a growing label with the file name and a PDF icon, followed by a clickable
     * view icon that opens the file through the main controller.
     */
    private HBox createPdfHboxLine(File file) {
        // Create icon
        InputStream pdfImage = getClass().getResourceAsStream("/images/pdf.png");
        ImageView pdfIcon = new ImageView(new Image(pdfImage));
        pdfIcon.setPreserveRatio(true);
        pdfIcon.setFitHeight(20);

        final Label label = new Label();
        label.setMaxWidth(Double.MAX_VALUE);
        label.setText(file.getName());
        label.setGraphic(pdfIcon);

        final HBox labelHBox = new HBox();
        labelHBox.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(label, Priority.ALWAYS);
        InputStream viewImage = getClass().getResourceAsStream("/images/view.png");
        ImageView viewIcon = new ImageView(new Image(viewImage));
        viewIcon.setPreserveRatio(true);
        viewIcon.setFitHeight(20);

        final HBox imageHBox = new HBox();
        imageHBox.getStyleClass().add("view");
        imageHBox.setAlignment(Pos.CENTER);
        imageHBox.getChildren().add(viewIcon);
        imageHBox.setOnMouseClicked(event -> {
            if (MouseEvent.MOUSE_CLICKED.equals(event.getEventType())) {
                getParent().getDelegate().getMainController().openFile(file);
            }
        });

        final HBox hBox = new HBox();
        hBox.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(label, Priority.ALWAYS);
        hBox.setAlignment(Pos.CENTER_LEFT);
        hBox.getStyleClass().add("pdf-row");
        hBox.getChildren().add(label);
        hBox.getChildren().add(imageHBox);

        return hBox;

    }

    /**
     * A null result means the dialog was dismissed, so nothing is written. Spaces in the names
     * become underscores, so a first name of A B gives A_B in the zip name. The target path goes
     * through FileUtil.renameIfExists before zipping, and the chosen folder is then opened.
     */
    public void handleDownloadCopy() throws IOException {
        DirectoryChooser directoryChooser = new DirectoryChooser();
        directoryChooser.setTitle(getParent().getDelegate().translate("renew.displayPdf.download.title"));
        // Show the directory chooser dialog
        final File directory = directoryChooser.showDialog(null);
        if (Objects.nonNull(directory) && directory.exists()) {
            String zipName = String.format("REABONNEMENT_%s_%s_%s.zip", firstname.replace(" ", "_"),
                    lastname.replace(" ", "_"), DATE_FORMAT.format(new Date()));
            File zipFile = FileUtil.renameIfExists(new File(directory, zipName));
            ZipUtil.zip(zipFile, files);
            getParent().getDelegate().getMainController().openFile(directory);
        }

    }

    /**
     * The throbber text is two translated messages joined by a space. The merged file name follows
     * the same pattern as the zip name, with a .pdf extension.
     */
    public void signAndSendToRA() {

        getParent().getDelegate().getMainController()
                .startThrobber(getParent().getDelegate().translate("signAndSendDocs.inProgress") + " "
                        + getParent().getDelegate().translate("pls.wait"));

        String contractName =
                String.format("REABONNEMENT_%s_%s_%s.pdf", firstname.replace(" ", "_"), lastname.replace(" ", "_"),
                        DATE_FORMAT.format(new Date()));
        File mergeFile = new File(FileUtils.getTempDirectoryPath(), contractName);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Merge all PDF files in: {} - BEGIN", mergeFile);
        }
        try {
            mergeDocuments(mergeFile.getAbsolutePath(),
                    files.stream().map(File::getAbsolutePath).collect(Collectors.toList()));
            // success runs before the unsigned files are deleted, so the parent receives the
            // merged path while the sources still exist. An exception from merging or from success
            // skips the deletion and is logged and reported through error.
            success(mergeFile.getAbsolutePath());
            // Remove unsigned documents
            files.stream().forEach(f -> FileUtils.deleteQuietly(f));
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Merge all PDF files in: {} - END", mergeFile);
            }
        } catch (Exception e) {
            LOGGER.error("Error while merging documents for signature", e);
            this.error(e);
        }
    }

    /**
     * Sources are added in list order, which sets the page order of the merged file. A missing
     * source stops the merge: its FileNotFoundException is wrapped in a RuntimeException, which
     * signAndSendToRA catches.
     */
    private void mergeDocuments(String destination, List<String> filesToMerge) throws IOException {
        PDFMergerUtility merger = new PDFMergerUtility();
        // Adding source files to merge object
        filesToMerge.stream().forEach(fileName -> {
            try {
                merger.addSource(fileName);
            } catch (FileNotFoundException e) {
                LOGGER.error("Error while adding documents" + fileName + " for signature", e);
                throw new RuntimeException(e);
            }
        });
        merger.setDestinationFileName(destination);
        merger.mergeDocuments(null);
    }

    @Override
    public void handleKeyPressed(KeyEvent e) {
    }

    public void handleCancel() {
        this.getParent().handleCancel();
    }

    /**
     * Bound to the acceptance button: sign is enabled exactly while the button is selected.
     */
    public void activateSign() {
        sign.setDisable(!accept.isSelected());
    }

    /**
     * Clears the acceptance selection so the user has to accept again.
     */
    public void reinitializeStep() {
        this.accept.setSelected(false);

    }
}
