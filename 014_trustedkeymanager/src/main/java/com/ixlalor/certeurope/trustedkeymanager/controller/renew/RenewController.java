/*
 * Runs a JavaFX certificate renewal wizard for a smart-card token. It asks the RA service whether
 * the user's token can be renewed, then leads the user through step controllers in a fixed order:
 * show token data, edit it, review and confirm PDF contracts, sign, upload, and download the
 * contract. Remote calls and signing run as ClientScheduledService background tasks, and each
 * step's success callback starts the next step. The requestInfo field is filled in the background
 * and read later by the display, modify and PDF steps. Any failure shows an error whose close
 * action sends the user back to the dashboard.
 */
package com.ixlalor.certeurope.trustedkeymanager.controller.renew;

import com.google.common.base.Throwables;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.Document;
import com.ixlalor.certeurope.framework.client.controller.workflow.AbstractWorkflowController;
import com.ixlalor.certeurope.framework.client.service.ClientScheduledService;
import com.ixlalor.certeurope.ra.client.user.model.RenewRequest;
import com.ixlalor.certeurope.trustedkeymanager.TrustedKeyManagerDelegate;
import com.ixlalor.certeurope.trustedkeymanager.common.RenewalStatus;
import com.ixlalor.certeurope.trustedkeymanager.common.RequestInfo;
import com.ixlalor.certeurope.trustedkeymanager.controller.util.StepController;
import com.ixlalor.certeurope.trustedkeymanager.service.impl.StdTokenService;

import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.Objects;
import java.util.Optional;

import javafx.fxml.FXML;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Nested step controllers are injected by FXML, and start wires their callbacks to the private
 * methods below, so each step hands control back here rather than calling the next step itself.
 */
public class RenewController extends AbstractWorkflowController<TrustedKeyManagerDelegate> {

    /********************************************************************************************
     ************************************** LOGGER **********************************************
     ********************************************************************************************/

    private static final Logger LOGGER = LoggerFactory.getLogger(RenewController.class);

    /********************************************************************************************
     *********************************** ATTRIBUTES *********************************************
     ********************************************************************************************/

    @FXML
    private DisplayTokenRequestController displayTokenContentController;
    @FXML
    private ModifyTokenRequestController modifyTokenContentController;
    @FXML
    private DisplayPdfController displayPdfContentController;
    @FXML
    private DownloadContractController downloadContractContentController;

    /**
     * Assigned in start and cast to StdTokenService, because getUserDetails, getUserToken and
     * getPin are called on the concrete type.
     */
    private StdTokenService tokenService;
    /**
     * Null until the background task in startRenewal finishes, so steps that read it
     * (handleDataOK, loadPDFfiles) must run only after that task has succeeded.
     */
    private RequestInfo requestInfo;

    /********************************************************************************************
     ********************************** UTIL METHODS ********************************************
     ********************************************************************************************/

    private void startRenewal() {
        // The step indicator moves to step 2 before the token data arrives; the throbber started
        // in start stays up until the task below succeeds.
        displayTokenContentController.getStepContentController().goToStep(StepController.STEP.STEP2);

        // fill token informations
        ClientScheduledService.builder(() -> {
                    // Runs off the JavaFX thread; the token status comes from the main controller,
                    // not from the value the renewable-status check just returned.
                    fillTokenInfo(delegate.getMainController().getTokenStatus());
                    // The field is set inside fillTokenInfo, so onSuccess reads the field and
                    // ignores the returned value.
                    return requestInfo;
                })
                .onSuccess(i -> {
                    // Stopping here ends the throbber shown since start for the normal renewable
                    // path.
                    displayTokenContentController.start(this, requestInfo);

                    // stop loading
                    delegate.getMainController().stopThrobber();
                })
                .onFailed(t -> {
                    LOGGER.error("Cannot get token request info", t);
                    delegate.getMainController().showError(delegate.translate("error.cannotGetTokenInfo"),
                            Optional.of(this::goBackToDashboard));
                })
                .build()
                .run();
    }

    private void fillTokenInfo(final String status) {
        // For "RENEW_TO_SIGN" a renewal request already exists at the RA, so its holder and
        // company data are reused. Any other status builds the info from the current user details.
        // In both branches Optional.of throws NullPointerException on a null service result, which
        // fails the background task.
        if ("RENEW_TO_SIGN".equals(status)) {
            // get infos from company renewal request
            requestInfo = getRenewTokenInfo();
        } else {
            // get user info from company
            requestInfo = Optional.of(tokenService.getUserDetails())
                    .map(t -> new RequestInfo(t.getId(), t.getHolderInfo(), t.getCompanyInfo())).get();
        }
    }

    /********************************************************************************************
     ******************************** UTIL METHODS EXECUTION ************************************
     ********************************************************************************************/

    @Override
    public void start(final TrustedKeyManagerDelegate delegate) {
        // Must run first; everything below reads the inherited delegate field.
        super.start(delegate);
        // The throbber stays visible through the user-details and renewable-status calls. It is
        // stopped by startRenewal's success or by goBackToDashboard on any exit path.
        this.delegate.getMainController().startThrobber(
                this.delegate.translate("getToken.inProgress") + " " + delegate.translate("pls.wait"));

        // set content as first pane
        displayTokenContentController.getMainPane().toFront();
        // get services
        tokenService = (StdTokenService) this.delegate.getServiceManager().getTokenService();

        // set success callback
        displayTokenContentController.setSuccessCallback(i -> handleDataOK());
        // A failed RA call in the display step goes straight back to the dashboard, with no error
        // dialog from this class.
        displayTokenContentController.setErrorCallback(i -> handleFailedCallToRA());

        // The modify step hands over the edited RenewRequest, which is saved at the RA before the
        // contracts load.
        modifyTokenContentController.setSuccessCallback(this::manageRenewalRequest);

        // The PDF step passes the path of the file to sign on success and a Throwable when merging
        // fails.
        displayPdfContentController.setSuccessCallback(this::onConfirmRenewalSuccess);
        displayPdfContentController.setErrorCallback(this::handleFailedConfirmation);

        // Last step: the renew-activated flag is cleared before returning, so the dashboard sees
        // the renewal as ongoing.
        downloadContractContentController.setSuccessCallback(i -> {
            this.delegate.getMainController().setRenewActivated(Boolean.FALSE);
            goBackToDashboard(RenewalStatus.ONGOING);
        });

        // sets on key pressed method only once on the top pane.
        mainPane.setOnKeyPressed(e -> {
            // forward to the current step, then consume the event
            getCurrentStep().handleKeyPressed(e);
            // Consuming the event stops it from reaching other handlers once the current step has
            // handled it.
            e.consume();
        });

        // load user details on a background task, then check if token is renewable
        ClientScheduledService.builder(tokenService::getUserDetails)
                .onSuccess(i -> checkIfTokenIsRenewable())
                .onFailed(i -> delegate.getMainController().showError(delegate.translate("error.cannotGetTokenInfo"),
                        Optional.of(this::goBackToDashboard)))
                .build()
                .run();
    }

    /**
     * Maps the RA's string status to the next action. For example, "RENEWABLE" starts the wizard,
     * "RENEWED" triggers a second lookup of the existing request, and anything else (say
     * "REVOKED") ends with the UNELIGIBLE message.
     */
    private void checkIfTokenIsRenewable() {
        ClientScheduledService.builder(() -> delegate.getServiceManager().getCertificateRAService()
                .getRenewableStatus(tokenService.getUserToken()))
                .onSuccess(s -> {
                    switch (s.getStatus()) {
                        // Both statuses take the same path; fillTokenInfo later tells them apart.
                        case "RENEWABLE":
                        case "RENEW_TO_SIGN":
                            startRenewal();
                            break;
                        // A renewal request already exists, so its own status decides which
                        // message the user sees.
                        case "RENEWED":
                            // check status to know if contract is pending or has been downloaded already
                            checkRenewalRequestStatus();
                            break;
                        default:
                            // unexpected status, renewal not allowed
                            alertCannotRenew(RenewalStatus.UNELIGIBLE);
                            break;
                    }
                })
                .onFailed(t -> {
                    LOGGER.error("Cannot check renewal status", t);
                    delegate.getMainController().showError(delegate.translate("error.renewalStatus"),
                            Optional.of(this::goBackToDashboard));
                })
                .build()
                .run();
    }

    /**
     * Only reached for "RENEWED"; every branch ends in alertCannotRenew, so this path never enters
     * the wizard steps.
     */
    private void checkRenewalRequestStatus() {
        ClientScheduledService
                .builder(() -> delegate.getServiceManager().getCertificateRAService()
                        .getRenewTokenRequest(tokenService.getUserToken()))
                .onSuccess(i -> {
                    switch (i.getStatus()) {
                        // Contract generated but not yet downloaded.
                        case GENERATED:
                            // not downloaded yet
                            alertCannotRenew(RenewalStatus.GENERATED);
                            break;
                        case CLOSED:
                            // already downloaded, forbid renewal
                            alertCannotRenew(RenewalStatus.UNELIGIBLE);
                            break;
                        // Any other request status is treated as still in progress and reported as
                        // ONGOING.
                        default:
                            // not downloaded yet, go back to dashboard
                            alertCannotRenew(RenewalStatus.ONGOING);
                            break;
                    }

                })
                .onFailed(t -> {
                    LOGGER.error("Cannot check renewal request status", t);
                    delegate.getMainController().showError(delegate.translate("error.renewalStatus"),
                            Optional.of(this::goBackToDashboard));
                })
                .build()
                .run();
    }

    /**
     * Blocking RA call, used only from fillTokenInfo inside a background task.
     */
    private RequestInfo getRenewTokenInfo() {
        return Optional.of(delegate.getServiceManager().getCertificateRAService()
                .getRenewTokenRequest(tokenService.getUserToken()))
                .map(t -> new RequestInfo(t.getId(), t.getHolderInfo(), t.getCompanyInfo())).get();
    }

    /**
     * The dialog's close action returns to the dashboard with the given status, and the status's
     * error key supplies the detail text.
     */
    private void alertCannotRenew(final RenewalStatus status) {
        // on close, go back to dashboard
        delegate.getMainController().showMsg(delegate.translate("renew.cannotContinue"),
                delegate.translate(status.getErrorKey()), false, Optional.of(() -> goBackToDashboard(status)));
    }

    private void handleFailedCallToRA() {
        goBackToDashboard();
    }

    /**
     * Signing touches the smart card and file system, so it runs in the background. The resulting
     * Document goes straight to the upload task. A null path makes sign return null, and that null
     * is passed on to the upload.
     */
    private void onConfirmRenewalSuccess(final String fileToSign) {
        ClientScheduledService.builder(() -> sign(fileToSign))
                .onSuccess(this::uploadSignedContract)
                .onFailed(i -> delegate.getMainController().showError(delegate.translate("error.signatureFailed"),
                        Optional.of(this::goBackToDashboard)))
                .build()
                .run();
    }

    private void manageRenewalRequest(final RenewRequest renewRequest) {
        delegate.getMainController()
                .startThrobber(delegate.translate("loadDocs.inProgress") + " " + delegate.translate("pls.wait"));
        ClientScheduledService
                .builder(() -> {
                    // The status is read again at submit time. Only a "RENEWABLE" token gets a new
                    // request stored at the RA. For "RENEW_TO_SIGN" the request already exists, so
                    // null is returned and the contracts load directly.
                    final String status = delegate.getMainController().getTokenStatus();
                    if ("RENEWABLE".equals(status)) {
                        // store new requested info on renewal when already renewable
                        return delegate.getServiceManager().getCertificateRAService().addRenewRequest(renewRequest);
                    } else {
                        // display PDF
                        return null;
                    }
                })
                .onSuccess(i -> {
                    // A null result just skips the log line; loading the PDFs happens either way.
                    Optional.ofNullable(i).ifPresent(requestId -> LOGGER.info("Renew request saved in RA."));
                    loadPDFfiles();
                })
                .onFailed(e -> {
                    LOGGER.error("Error while saving renew request on server.", e);
                    delegate.getMainController().showError(delegate.translate("error.cannotRenewOnServer"),
                            Optional.of(this::goBackToDashboard));
                })
                .build()
                .run();
    }

    /**
     * The upload must finish before the download step starts, and the download step is given the
     * same signed document. Stopping the throbber here ends the one started in
     * manageRenewalRequest.
     */
    private void uploadSignedContract(final Document document) {
        ClientScheduledService
                .builder(() -> {
                    delegate.getServiceManager().getCertificateRAService().uploadSignedPDF(document);
                    return null;
                })
                .onSuccess(i -> {
                    downloadContractContentController.start(this, document);
                    delegate.getMainController().stopThrobber();
                })
                .onFailed(e -> {
                    LOGGER.error("Error while uploading contract on server", e);
                    delegate.getMainController().showError(delegate.translate("error.uploadSignedPDF"),
                            Optional.of(this::goBackToDashboard));
                })
                .build()
                .run();
    }

    /**
     * Opens the file as a stream and gets a PKCS#11 provider for the user token's slot, unlocked
     * with the PIN held by the token service. The renewal service then signs using that provider's
     * key store. Every exception is logged and rethrown through Throwables.propagate, which wraps
     * checked exceptions in a RuntimeException, so the calling task fails and shows the signature
     * error.
     */
    private Document sign(final String filePathToSign) {
        InputStream fileStream = null;
        if (Objects.isNull(filePathToSign)) {
            // nothing to sign
            LOGGER.warn("no file provided for signature");
            return null;
        } else {
            try {
                final File fileToSign = new File(filePathToSign);
                // The File is used only for its name, which is passed to the signer; the content
                // is read through this stream.
                fileStream = new FileInputStream(filePathToSign);
                if (delegate.getUserToken().isPresent()) {
                    final IAIKPkcs11 provider = delegate.getSmartCardService().getProvider(
                            delegate.getUserToken().get().getSlotId(),
                            Optional.of(tokenService.getPin()));
                    final KeyStore ks = provider.getTokenManager()
                            .getKeyStore();
                    return delegate.getServiceManager()
                            .getRenewalService()
                            .sign(fileStream, fileToSign.getName(), provider, ks);
                } else {
                    // With no user token present, a TokenException is built and propagated. The
                    // catch below logs it a second time and rethrows it.
                    final TokenException e = new TokenException("Cannot sign --> user token not found");
                    LOGGER.error("Cannot sign --> user token not found", e);
                    Throwables.propagate(e);
                }
            } catch (final Throwable e) {
                LOGGER.error("error while trying to sign", e);
                Throwables.propagate(e);
            } finally {
                // The stream stays null if opening the file failed, so the close happens only when
                // it was opened. It closes on both the success and the exception paths.
                if (Objects.nonNull(fileStream)) {
                    IOUtils.closeQuietly(fileStream);
                }
            }
        }
        return null;
    }

    /**
     * Unlike other failures, closing this dialog goes through handleCancel.
     */
    private void handleFailedConfirmation(final Throwable t) {
        delegate.getMainController().showError(delegate.translate("error.mergingPdf"), Optional.of(this::handleCancel));
    }

    /********************************************************************************************
     ********************************* INTERFACE METHODS ****************************************
     ********************************************************************************************/

    public void handleDataOK() {
        // everything was validated client side -> start phase 'user can modify its informations'
        modifyTokenContentController.start(this, requestInfo);
    }

    /**
     * Resets the display step and shows a two-part message. Closing it restarts the delegate's
     * actions instead of calling goBackToDashboard.
     */
    public void handleObsoleteData() {
        displayTokenContentController.reinitializeStep();
        final Runnable callback = () -> delegate.startActions();
        delegate.getMainController().showMsg(delegate.translate("action.renew.obsolete1"),
                delegate.translate("action.renew.obsolete2"), false, Optional.of(callback));
    }

    /**
     * Fetches the RA's customized contract documents and opens the PDF step with them, along with
     * the holder's first and last name from requestInfo. requestInfo must therefore already be
     * filled.
     */
    private void loadPDFfiles() {
        // load the contract documents to display
        ClientScheduledService
                .builder(() -> delegate.getServiceManager().getCertificateRAService().getCustomizedDocuments())
                .onSuccess(filesList -> {
                    LOGGER.info("Contract files: " + filesList);
                    displayPdfContentController.start(this, filesList, requestInfo.getHolderInfo().getFirstname(),
                            requestInfo.getHolderInfo().getLastname());
                    delegate.getMainController().stopThrobber();
                })
                .onFailed(e -> {
                    LOGGER.error("Error while downloading PDF contract from server", e);
                    delegate.getMainController().showError(delegate.translate("error.cannotRetrievePDF"),
                            Optional.of(this::goBackToDashboard));
                })
                .build()
                .run();
    }

    /**
     * Cancelling from any step returns to the dashboard without a status.
     */
    @Override
    public void handleCancel() {
        goBackToDashboard();
    }

    private void goBackToDashboard() {
        goBackToDashboard(null);
    }

    /**
     * Resets the step controllers, lets the delegate start its actions again, then stops the
     * throbber, so no error path leaves the loading overlay on screen.
     */
    private void goBackToDashboard(final RenewalStatus renewalStatus) {
        reinitialize();
        delegate.startActions();
        delegate.getMainController().stopThrobber();
    }

    /**
     * Clears the display, modify and PDF steps so a later start begins from a fresh state.
     */
    private void reinitialize() {
        displayTokenContentController.reinitializeStep();
        modifyTokenContentController.reinitializeStep();
        displayPdfContentController.reinitializeStep();
    }
}
