/*
 * Base controller for a main window that stacks several sub-views and sends busy, error and
 * message displays to them. FXMLLoader injects the throbber, message and optional
 * check-configuration sub-controllers. initialize then puts them in a map keyed by controller
 * class and lets the subclass add its own views. The delegate set through setDelegate goes to the
 * throbber each time it starts. showConfigurationError turns a failed background task into an
 * error dialog and then closes the configuration check.
 */
package com.ixlalor.certeurope.framework.client.controller;

import com.ixlalor.certeurope.framework.client.ApplicationDelegate;
import com.ixlalor.certeurope.framework.client.controller.util.CheckConfigurationController;
import com.ixlalor.certeurope.framework.client.controller.util.MsgController;
import com.ixlalor.certeurope.framework.client.controller.util.ThrobberController;
import com.ixlalor.certeurope.framework.client.i18n.ITranslationService;
import com.ixlalor.certeurope.framework.client.utils.exception.InvalidVersionException;

import java.net.URL;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Application;
import javafx.concurrent.WorkerStateEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;

public abstract class ApplicationMainController<T extends ApplicationDelegate> implements Initializable {

    /**
     * JavaFX injects the controllers of fx:include elements into fields named after the include's
     * fx:id plus Controller, so these field names must match the FXML ids.
     */
    @FXML
    private ThrobberController throbberContentController;

    @FXML
    private MsgController errorContentController;

    /**
     * Null when the FXML has no configuration-check include; each use below checks for that.
     */
    @FXML
    private CheckConfigurationController checkConfigurationController;

    private ITranslationService i18n;

    /**
     * Lookups use the exact class as key, so a subclass or an unregistered class finds nothing.
     */
    protected Map<Class<? extends ViewController>, ViewController> views;

    public T delegate;

    /**
     * @param i18n the i18n to set
     */
    public void setI18n(ITranslationService i18n) {
        this.i18n = i18n;
    }

    public void setDelegate(T delegate) {
        this.delegate = delegate;
    }

    /*
     * (non-Javadoc)
     *
     * @see javafx.fxml.Initializable#initialize(java.net.URL, java.util.ResourceBundle)
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        _registerView();
    }

    private void _registerView() {
        views = new HashMap<>();
        views.put(ThrobberController.class, throbberContentController);
        views.put(MsgController.class, errorContentController);
        if (Objects.nonNull(checkConfigurationController)) {
            views.put(CheckConfigurationController.class, checkConfigurationController);
        }
        // Runs after the base entries are added, so a subclass can replace one by putting the same
        // key.
        registerViews(views);
    }

    protected abstract void registerViews(Map<Class<? extends ViewController>, ViewController> views);

    /**
     * An unknown class is ignored silently; a known view gets this delegate and is raised.
     */
    public <T extends ViewController> void startView(Class<T> clazz, ApplicationDelegate delegate) {
        if (views.containsKey(clazz)) {
            views.get(clazz).start(delegate);
        }
    }

    public <T extends ViewController> void showView(Class<T> clazz) {
        if (views.containsKey(clazz)) {
            views.get(clazz).show();
        }
    }

    public void startThrobber(String msg) {
        throbberContentController.setMsg(msg);
        // Passes the stored delegate, so setDelegate must be called before the first throbber
        // start.
        throbberContentController.start(delegate);
    }

    public void startThrobber() {
        throbberContentController.setMsg(null);
        throbberContentController.start(delegate);
    }

    public void stopThrobber() {
        throbberContentController.stop();
    }

    public void showError(String msg, Optional<Runnable> callback) {
        // The title is the translation of the key error. Error forms pass false and true as the
        // last two flags; message forms pass a cancellable flag (true by default) and false.
        errorContentController.start(i18n.translate("error"), msg, callback, false, true);
    }

    public void showError(String msg, MsgController.ButtonConfigurer okConfigurer) {
        // The caller's configurer goes first, followed by a second configurer with visibility
        // turned off.
        errorContentController.start(i18n.translate("error"), msg, okConfigurer, MsgController.buttonConfigurer().visibility(false), true);
    }

    public void showError(String msg) {
        errorContentController.start(i18n.translate("error"), msg, Optional.empty(), false, true);
    }

    public void showError(String title, String msg, Optional<Runnable> callback) {
        errorContentController.start(title, msg, callback, false, true);
    }

    public void showError(String title, String msg, MsgController.ButtonConfigurer okConfigurer) {
        errorContentController.start(title, msg, okConfigurer, MsgController.buttonConfigurer().visibility(false), true);
    }

    public void showError(String title, String msg) {
        errorContentController.start(title, msg, Optional.empty(), false, true);
    }

    public void showMsg(String title, String msg, Optional<Runnable> callback) {
        errorContentController.start(title, msg, callback, true, false);
    }

    public void showMsg(String title, String msg) {
        errorContentController.start(title, msg, Optional.empty(), true, false);
    }

    public void showMsg(String title, String msg, boolean cancellable) {
        errorContentController.start(title, msg, Optional.empty(), cancellable, false);
    }

    public void showMsg(String title, String msg, boolean cancellable, Optional<Runnable> callback) {
        errorContentController.start(title, msg, callback, cancellable, false);
    }

    public void showDeprecatedMsg(String title, String msg) {
        errorContentController.start(title, msg, Optional.empty(), false, true);
    }

    public void checkConfiguration() {
        if (Objects.nonNull(checkConfigurationController)) {
            checkConfigurationController.show();
        }
    }

    public void showConfigurationError(WorkerStateEvent event) {
        // The failed worker's exception message becomes part of an i18n key: a message of
        // cannotGetConfigurationPath is looked up as error.cannotGetConfigurationPath.
        Throwable error = event.getSource().getException();
        MsgController.ButtonConfigurer ok = MsgController.buttonConfigurer().visibility(true);
        String msg = i18n.translate("error." + error.getMessage());
        // A version mismatch gets a download button only when the delegate is also a JavaFX
        // Application, because HostServices comes from it. The translated text has the valid
        // version filled in at {0}, and the button opens the download URL through the host.
        if (InvalidVersionException.class.isInstance(error) && Application.class.isInstance(delegate)) {
            InvalidVersionException ex = (InvalidVersionException) error;
            msg = MessageFormat.format(msg, ex.getValidVersion());
            ok.visibility(true)
                .callback(
                    () -> {
                        ((Application) delegate).getHostServices().showDocument(ex.getDownloadUrl());
                    })
                .text(i18n.translate("version.download"));
        }
        showError(msg, ok);
        // The check is finished after the error is shown, whatever the exception type.
        stopCheckConfiguration();
    }

    public void stopCheckConfiguration() {
        if (Objects.nonNull(checkConfigurationController)) {
            checkConfigurationController.finish();
        }
    }
}
