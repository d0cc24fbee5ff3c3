/*
 * Acts as the JavaFX controller for the main window, whose child views come from included FXML and
 * are injected here as their controllers. Each child is registered by its class with the base
 * controller, and each start method hands the shared delegate to one child to show that view.
 * Routing is delegated to the router service, which receives this controller. The class also keeps
 * a renew flag and a token status string for callers to set and read, and opens files with the
 * desktop's default application, reporting failures through the main controller's message dialog.
 */
package com.ixlalor.certeurope.trustedkeymanager.controller;

import com.ixlalor.certeurope.framework.client.component.CertificateWindow;
import com.ixlalor.certeurope.framework.client.controller.ApplicationMainController;
import com.ixlalor.certeurope.framework.client.controller.ViewController;
import com.ixlalor.certeurope.framework.client.controller.certificate.CertificateController;
import com.ixlalor.certeurope.trustedkeymanager.TrustedKeyManagerDelegate;
import com.ixlalor.certeurope.trustedkeymanager.controller.action.ActionsController;
import com.ixlalor.certeurope.trustedkeymanager.controller.activation.ias.IASActivationController;
import com.ixlalor.certeurope.trustedkeymanager.controller.activation.md840.ActivationController;
import com.ixlalor.certeurope.trustedkeymanager.controller.changepin.ChangePinController;
import com.ixlalor.certeurope.trustedkeymanager.controller.renew.RenewController;
import com.ixlalor.certeurope.trustedkeymanager.controller.util.AboutController;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javafx.fxml.FXML;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main controller instance managing inner nodes.
 */
public class MainController extends ApplicationMainController<TrustedKeyManagerDelegate> {

    private static final Logger LOGGER = LoggerFactory.getLogger(MainController.class);

    /**
     * JavaFX fills these fields from the fx:include elements by naming convention: an include with
     * id "activationContent" injects its controller into "activationContentController". Renaming a
     * field or an FXML id breaks that injection.
     */
    @FXML
    private ActivationController activationContentController;

    @FXML
    private IASActivationController iasActivationContentController;

    @FXML
    private ChangePinController changePinContentController;

    @FXML
    private ActionsController actionsContentController;

    @FXML
    private InsertionController insertionContentController;

    @FXML
    private AboutController aboutContentController;

    /**
     * This field holds the certificate component itself, not a controller; its inner controller is
     * reached through getController.
     */
    @FXML
    private CertificateWindow certificate;

    @FXML
    private RenewController renewContentController;

    private boolean renewActivated;

    private String tokenStatus;

    @Override
    public void initialize(final URL location, final ResourceBundle resources) {
        super.initialize(location, resources);
    }

    public void startActivation(ActivationController.Mode m) {
        activationContentController.start(delegate, m);
    }

    public void startIasActivation() {
        iasActivationContentController.start(delegate);
    }

    public void startChangePin() {
        // Supplies a callback so that, once the PIN change finishes, the actions view is restarted
        // with its first flag set to true, unlike startActions, which passes false.
        changePinContentController.start(this.delegate, Optional.of((Consumer<Object>) o -> actionsContentController.start(this.delegate, true, false)));
    }

    public void startRenew() {
        renewContentController.start(this.delegate);
    }

    public void startActions() {
        actionsContentController.start(this.delegate, false, false);
    }

    public void startActionsAfterInit() {
        // Differs from startActions only in the third flag, which is true here.
        actionsContentController.start(this.delegate, false, true);
    }

    @Override
    protected void registerViews(Map<Class<? extends ViewController>, ViewController> views) {
        // The base class looks views up by these class keys, so every view this controller can
        // start needs an entry here.
        views.put(ActivationController.class, activationContentController);
        views.put(IASActivationController.class, iasActivationContentController);
        views.put(ChangePinController.class, changePinContentController);
        views.put(RenewController.class, renewContentController);
        views.put(ActionsController.class, actionsContentController);
        views.put(InsertionController.class, insertionContentController);
        views.put(AboutController.class, aboutContentController);
        // The certificate window's inner controller is registered under CertificateController, the
        // same controller that startCertificateView starts.
        views.put(CertificateController.class, certificate.getController());
    }

    public void displayAbout() {
        aboutContentController.start(this.delegate);
    }

    public void startCertificateView(final X509Certificate c) throws Exception {
        // Any exception from the certificate controller's start propagates to the caller.
        certificate.getController().start(c, this.delegate);
    }

    public void route() {
        // The routing logic lives in the service obtained from the delegate; this controller only
        // passes itself in.
        this.delegate.getServiceManager().getRouterService().run(this);
    }

    public void openFile(final File destination) {
        // There are three outcomes: no desktop support gives a cannot-open message, a null or
        // missing file gives a file-not-found message, and otherwise the file is opened.
        if (Desktop.isDesktopSupported()) {
            // The null check comes first, so exists() is never called on a null reference.
            if (Objects.nonNull(destination) && destination.exists()) {
                // Opening runs on a new thread, so the caller does not wait while the system
                // launches the associated application.
                new Thread(() -> {
                    try {
                        Desktop.getDesktop().open(destination);
                    } catch (IOException e) {
                        LOGGER.error("Cannot open file", e);
                        // This branch runs on the background thread after the system has refused
                        // to open an existing file. A {0} in the translated pattern is replaced by
                        // the file's path.
                        this.delegate.getMainController().showMsg(this.delegate.getI18nService().translate("error"),
                                MessageFormat.format(this.delegate.translate("error.cannotOpenFile"), destination), false);
                    }
                }).start();

            } else {
                // Here destination may be null. Both the string concatenation and MessageFormat
                // then render it as "null".
                LOGGER.error("File does not exist: " + destination);
                this.delegate.getMainController().showMsg(this.delegate.getI18nService().translate("error"),
                        MessageFormat.format(this.delegate.translate("error.fileNotFound"), destination), false);
            }
        } else {
            // This branch is reached whenever the Desktop API is unavailable, whether or not the
            // file exists.
            LOGGER.error("Cannot open file");
            this.delegate.getMainController().showMsg(this.delegate.getI18nService().translate("error"),
                    MessageFormat.format(this.delegate.translate("error.cannotOpenFile"), destination), false);
        }

    }

    /**
     * @return the renewActivated
     */
    public boolean isRenewActivated() {
        return renewActivated;
    }

    /**
     * @param renewActivated
     *            the renewActivated to set
     */
    public void setRenewActivated(boolean renewActivated) {
        this.renewActivated = renewActivated;
    }

    /**
     * @return the tokenStatus
     */
    public String getTokenStatus() {
        return tokenStatus;
    }

    /**
     * @param tokenStatus
     *            the tokenStatus to set
     */
    public void setTokenStatus(String tokenStatus) {
        this.tokenStatus = tokenStatus;
    }
}
