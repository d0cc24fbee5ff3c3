/*
 * Base for one step of a workflow hosted by an AbstractWorkflowController. start shows the step's
 * pane and registers the step as the parent's current step. When the step ends, it reports through
 * success or error to callbacks its creator set, and the result type is S. When no callback is
 * set, these reports are silently dropped. Subclasses supply key handling.
 */
package com.ixlalor.certeurope.framework.client.controller.workflow;

import java.net.URL;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractWorkflowStepController<T extends AbstractWorkflowController, S>
        implements Initializable {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractWorkflowStepController.class);

    @FXML
    AnchorPane mainPane;

    private T parent;
    private Consumer<S> successCallback;
    private Consumer<Throwable> errorCallback;

    /**
     * The pane is raised before the parent is set. setParent alone does not register the step as
     * current, which only start does.
     */
    public void start(T parent) {
        mainPane.toFront();
        this.parent = parent;
        this.parent.setCurrentStep(this);
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {

    }

    public T getParent() {
        return parent;
    }

    public void setParent(T parent) {
        this.parent = parent;
    }

    public void setSuccessCallback(Consumer<S> successCallback) {
        this.successCallback = successCallback;

    }

    public void setErrorCallback(Consumer<Throwable> errorCallback) {
        this.errorCallback = errorCallback;
    }

    /**
     * For steps without a result; the success callback receives null.
     */
    public void success() {
        if (Objects.nonNull(successCallback)) {
            this.successCallback.accept(null);
        }
    }

    public void success(S result) {
        if (Objects.nonNull(successCallback)) {
            this.successCallback.accept(result);
        }
    }

    /**
     * A null errorCallback means the throwable is neither rethrown nor logged here.
     */
    public void error(Throwable e) {
        if (Objects.nonNull(errorCallback)) {
            this.errorCallback.accept(e);
        }
    }

    public AnchorPane getMainPane() {
        return mainPane;
    }

    public abstract void handleKeyPressed(KeyEvent event);

}
