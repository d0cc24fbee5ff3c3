/*
 * Shows an about view: on start it makes Enter close the view, focuses the main pane, and fills
 * the name label with a translated pattern formatted with the configured version. close only sends
 * the main pane behind its siblings and does not remove it. diagnostic hands the work to the
 * delegate.
 */
package com.ixlalor.certeurope.trustedkeymanager.controller.util;

import com.ixlalor.certeurope.framework.client.controller.ViewController;
import com.ixlalor.certeurope.trustedkeymanager.TrustedKeyManagerDelegate;
import com.ixlalor.certeurope.trustedkeymanager.configuration.TrustedKeyManagerProperties;

import java.text.MessageFormat;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;

public class AboutController extends ViewController<TrustedKeyManagerDelegate> {

    @FXML
    Button ok;

    @FXML
    Button diagnostic;

    @FXML
    Label name;

    @Override
    public void start(final TrustedKeyManagerDelegate delegate) {
        super.start(delegate);
        // Every key press is consumed, so only Enter has an effect and no key reaches handlers
        // further up.
        mainPane.setOnKeyPressed(e -> {
            KeyCode code = e.getCode();
            e.consume();
            switch (code) {
                case ENTER:
                    close();
                    break;
                default:
                    break;
            }
        });
        // The pane must have focus, or the key handler above never receives Enter.
        mainPane.requestFocus();
        TrustedKeyManagerProperties properties = delegate.getServiceManager().getPropertyService();
        name.setText(MessageFormat.format(delegate.translate("about.name"), properties.getVersion()));
    }

    public void close() {
        mainPane.toBack();
    }

    public void diagnostic() {
        delegate.generateDiagnostic();
    }

}
