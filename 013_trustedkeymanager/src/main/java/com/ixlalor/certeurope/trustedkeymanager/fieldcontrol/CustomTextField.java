/*
 * Text input that caps its content at a maximum length and marks itself with an error style when
 * it loses focus while blank or invalid. The maximum is 100 unless setMaxLength changes it. Edits
 * pass through replaceText and replaceSelection, which consult validateCharacter before accepting
 * text. On focus loss, validate and checkLength decide the error state, and a hover listener then
 * shows the matching error message in a tooltip. Both messages stay null until their setters are
 * called.
 */
package com.ixlalor.certeurope.trustedkeymanager.fieldcontrol;

import com.ixlalor.certeurope.trustedkeymanager.fieldcontrol.util.FieldErrorHandler;
import com.ixlalor.certeurope.trustedkeymanager.fieldcontrol.util.TooltipUtil;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;

import org.apache.commons.lang.StringUtils;

public class CustomTextField extends TextField implements FieldValidator {

    private static final int DEFAULT_MAX_LENGTH = 100;

    private int maxLength = DEFAULT_MAX_LENGTH;

    private String mandatoryErrorMsg;

    private String customErrorMsg;

    public CustomTextField() {
        // Kept because inside the anonymous listeners below, this refers to the listener and not
        // to the field.
        final CustomTextField field = this;
        Tooltip tooltip = new Tooltip();

        // set a custom delay for the tooltip display
        TooltipUtil.hackTooltipStartTiming(tooltip);

        ImageView warning = new ImageView("/images/usb_status_nok.png");
        warning.setFitHeight(20d);
        warning.setPreserveRatio(true);
        tooltip.setGraphic(warning);
        hoverProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                // The tooltip is attached only while the pointer is over a field carrying the
                // error style class; blank text picks the mandatory message and any other text
                // picks the custom one.
                if (newValue) {
                    if (getStyleClass().contains("error")) {
                        tooltip.setText(StringUtils.isBlank(getText()) ? mandatoryErrorMsg : customErrorMsg);
                        setTooltip(tooltip);
                    }
                } else {
                    setTooltip(null);
                }
            }
        });
        focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                // Only focus loss is checked, and blank text is flagged here before validate is
                // even asked.
                if (!newValue) {
                    if (!StringUtils.isBlank(getText()) && validate(getText())) {
                        FieldErrorHandler.removeErrorStyle(field);
                    } else {
                        FieldErrorHandler.addErrorStyle(field);
                    }
                }
            }
        });
    }

    @Override
    public void replaceText(final int start, final int end, final String text) {
        // Length after the edit is current length minus the replaced range plus the new text; e.g.
        // with 98 chars and a max of 100, inserting 4 chars at the caret gives 102, so only the
        // first 100 - 98 + 0 = 2 chars go in.
        if (StringUtils.length(getText()) - (end - start) + StringUtils.length(text) > maxLength) {
            String truncatedText = StringUtils.substring(text, 0, maxLength - StringUtils.length(getText()) + (end - start));
            super.replaceText(start, end, truncatedText);
        } else if (validateCharacter(text) || "".equals(text)) {
            super.replaceText(start, end, text);
        }
    }

    @Override
    public void replaceSelection(final String text) {
        if (validateCharacter(text) || "".equals(text)) {
            super.replaceSelection(text);
        }
    }

    @Override
    public boolean validateCharacter(String text) {
        return true;
    }

    @Override
    public boolean validate(String text) {
        return checkLength(text);
    }

    public boolean checkLength(final String text) {
        // Null counts as length 0, so null or empty text fails.
        int textLength = StringUtils.length(text);
        return textLength > 0 && textLength <= maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public void setMandatoryErrorMsg(String mandatoryErrorMsg) {
        this.mandatoryErrorMsg = mandatoryErrorMsg;
    }

    public void setCustomErrorMsg(String customErrorMsg) {
        this.customErrorMsg = customErrorMsg;
    }
}
