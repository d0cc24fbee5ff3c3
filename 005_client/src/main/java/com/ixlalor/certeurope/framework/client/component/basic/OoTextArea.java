/*
 * Read-only wrapping text area whose preferred height follows its text.
 */
package com.ixlalor.certeurope.framework.client.component.basic;

import javafx.scene.control.TextArea;
import javafx.scene.text.Text;

public class OoTextArea extends TextArea {

    public OoTextArea() {
        this.setWrapText(true);
        this.setEditable(false);

        // Measures the text in the area's font wrapped at 360; two wrapped lines give two line
        // heights plus 10.
        this.textProperty().addListener((observable, oldValue, newValue) -> {
            final Text text = new Text();
            text.setText(newValue);
            text.setFont(this.getFont());
            text.setWrappingWidth(360);
            setPrefHeight(text.getLayoutBounds().getHeight() + 10);
        });
    }
}
