/*
 * Read-only text field whose preferred width follows its text.
 */
package com.ixlalor.certeurope.framework.client.component.basic;

import javafx.scene.control.TextField;
import javafx.scene.text.Text;

public class OoLabel extends TextField {

    public OoLabel() {
        this.setEditable(false);
        this.getStyleClass().add("not-editable");

        // Measures the new text in the field's font, wrapped at 360, so long text gives a width
        // near 360 and short text its own width.
        this.textProperty().addListener((observable, oldValue, newValue) -> {
            final Text text = new Text();
            text.setText(newValue);
            text.setFont(this.getFont());
            text.setWrappingWidth(360);
            setPrefWidth(text.getLayoutBounds().getWidth());
        });
    }
}
