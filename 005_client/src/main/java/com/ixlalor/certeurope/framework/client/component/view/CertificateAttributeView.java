/*
 * Builds a pane from the certificate attribute FXML layout, bound to a new
 * CertificateAttributeController. No resource bundle is set here.
 */
package com.ixlalor.certeurope.framework.client.component.view;

import com.ixlalor.certeurope.framework.client.controller.certificate.CertificateAttributeController;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.layout.AnchorPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertificateAttributeView extends AnchorPane {
    private static final Logger LOGGER = LoggerFactory.getLogger(CertificateAttributeView.class);

    FXMLLoader loader;

    public CertificateAttributeView() {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/certificate/cert-attribute.fxml"));
        this.loader = fxmlLoader;
        // Root and controller must be set before load so the FXML fills this pane and injects into
        // that controller.
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(new CertificateAttributeController());

        try {
            fxmlLoader.load();
        } catch (IOException e) {
            // A failed load is only logged, leaving the pane empty.
            LOGGER.error("Error while creating certificate attribute", e);
        }
    }

    /**
     * Callers reach the controller through this loader.
     */
    public FXMLLoader getLoader() {
        return loader;
    }
}
