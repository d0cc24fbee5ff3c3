/*
 * Base for views, each backed by an FXML AnchorPane that shares a parent with the others. start
 * stores the delegate and raises the pane; show only raises it, bringing it to the front.
 */
package com.ixlalor.certeurope.framework.client.controller;

import com.ixlalor.certeurope.framework.client.ApplicationDelegate;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.layout.AnchorPane;

public abstract class ViewController<T extends ApplicationDelegate> implements Initializable {

    @FXML
    protected AnchorPane mainPane;

    protected T delegate;


    public AnchorPane getMainPane() {
        return mainPane;
    }

    public T getDelegate() {
        return delegate;
    }

    /*
     * (non-Javadoc)
     *
     * @see javafx.fxml.Initializable#initialize(java.net.URL, java.util.ResourceBundle)
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {

    }

    /**
     * getDelegate returns null until the first call here.
     */
    public void start(T delegate) {
        this.delegate = delegate;
        show();
    }

    public void show() {
        mainPane.toFront();
    }
}
