/*
 * On start, reads the host OS name and, on macOS, replaces the help label's text with a translated
 * restart message; otherwise the label is left unchanged.
 */
package com.ixlalor.certeurope.trustedkeymanager.controller;

import com.ixlalor.certeurope.framework.client.controller.ViewController;
import com.ixlalor.certeurope.trustedkeymanager.TrustedKeyManagerDelegate;

import javafx.fxml.FXML;
import javafx.scene.control.Label;

/**
 * Insertion screen component.
 */
public class InsertionController extends ViewController<TrustedKeyManagerDelegate> {

    private static final String OS_NAME_MAC = "Mac OS X";

    @FXML
    Label help;

    @Override
    public void start(TrustedKeyManagerDelegate delegate) {
        super.start(delegate);
        String os = System.getProperty("os.name");
        // Uses contains rather than equals, so any os.name containing this substring matches.
        if (os.contains(OS_NAME_MAC)) {
            help.setText(delegate.translate("macosx.restart"));
        }
    }
}
