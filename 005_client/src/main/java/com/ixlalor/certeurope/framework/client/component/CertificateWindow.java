/*
 * Builds a pane whose children come from the certificate FXML layout, localized with the
 * default-locale application bundle and bound to a new CertificateController. Bundle, root and
 * controller are all set on the loader before load runs. Callers reach the controller through
 * getController or the loader.
 */
package com.ixlalor.certeurope.framework.client.component;

import com.ixlalor.certeurope.framework.client.controller.certificate.CertificateController;

import java.io.IOException;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.fxml.FXMLLoader;
import javafx.scene.layout.AnchorPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertificateWindow extends AnchorPane {
    private static final Logger LOGGER = LoggerFactory.getLogger(CertificateWindow.class);

    FXMLLoader loader;

    private ResourceBundle bundle;

    public CertificateWindow() {
        super();

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/certificate/certificate.fxml"));
        this.loader = fxmlLoader;
        // The bundle resolves localized text in the FXML, so it must be set before load.
        this.bundle = ResourceBundle.getBundle("i18n/Application", Locale.getDefault());
        fxmlLoader.setResources(this.bundle);
        // Making this pane the root means the FXML content is added to it rather than to a new
        // node.
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(new CertificateController());

        try {
            fxmlLoader.load();
        } catch (IOException e) {
            // A failed load is only logged, so the constructor still returns, with an empty pane.
            LOGGER.error("Error while creating certificate attribute", e);
        }
    }

    /**
     * Returns the CertificateController set above, with its FXML fields injected if load
     * succeeded.
     */
    public CertificateController getController() {
        return loader.getController();
    }

    public FXMLLoader getLoader() {
        return loader;
    }
}
