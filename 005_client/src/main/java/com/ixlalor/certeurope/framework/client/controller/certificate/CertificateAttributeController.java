/*
 * Fills one certificate attribute row. setValues writes the name into the label and the value into
 * the text area; both fields are injected by FXMLLoader, so it works only after loading.
 */
package com.ixlalor.certeurope.framework.client.controller.certificate;

import com.ixlalor.certeurope.framework.client.component.basic.OoTextArea;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;

public class CertificateAttributeController implements Initializable {

    @FXML
    Label attribute;

    @FXML
    OoTextArea value;

    /*
     * (non-Javadoc)
     *
     * @see javafx.fxml.Initializable#initialize(java.net.URL, java.util.ResourceBundle)
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {

    }

    public void setValues(String attribute, String value) {
        this.attribute.setText(attribute);
        this.value.setText(value);
    }

}
