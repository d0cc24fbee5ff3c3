/*
 * Builds a pane from the certificate thumbnail FXML layout, bound to a new ThumbnailController.
 * The layout location is set after the loader is created.
 */
package com.ixlalor.certeurope.framework.client.component.view;

import com.ixlalor.certeurope.framework.client.controller.certificate.ThumbnailController;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.layout.AnchorPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertificateThumbnail extends AnchorPane {
    private static final Logger LOGGER = LoggerFactory.getLogger(CertificateThumbnail.class);

    FXMLLoader loader;

    public CertificateThumbnail() {
        FXMLLoader fxmlLoader = new FXMLLoader();
        this.loader = fxmlLoader;
        // The location must be set before load, which reads the layout from it.
        fxmlLoader.setLocation(getClass().getResource("/fxml/certificate/cert-thumbnail.fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(new ThumbnailController());

        try {
            // Load fills this pane as root and injects fields into the ThumbnailController.
            fxmlLoader.load();
        } catch (IOException e) {
            LOGGER.error("Error while creating certificate thumbnail", e);
        }
    }

    /**
     * Callers reach the ThumbnailController through this loader.
     */
    public FXMLLoader getLoader() {
        return loader;
    }
}
