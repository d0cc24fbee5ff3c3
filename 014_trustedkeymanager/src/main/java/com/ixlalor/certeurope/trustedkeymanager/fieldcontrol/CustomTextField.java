/*
 * A text field that limits input length and flags invalid content with an error style and a hover
 * tooltip. Typed or pasted text goes through replaceText or replaceSelection, which filter it with
 * validateCharacter and cut it down to maxLength. Losing focus runs validate and adds or removes
 * the error style through FieldErrorHandler. Hovering over a field that has the "error" style
 * class shows the mandatory message when the text is blank and the custom message otherwise. Both
 * messages come from the setters, so they stay null until those are called.
 */
package com.ixlalor.certeurope.trustedkeymanager.fieldcontrol;

import com.ixlalor.certeurope.trustedkeymanager.fieldcontrol.util.FieldErrorHandler;
import com.ixlalor.certeurope.trustedkeymanager.fieldcontrol.util.TooltipUtil;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;

import org.apache.commons.lang3.StringUtils;

/**
 * Custom textfield
 */
public class CustomTextField extends TextField implements FieldValidator {

    private static final int DEFAULT_MAX_LENGTH = 100;

    /**
     * Max number of characters
     */
    private int maxLength = DEFAULT_MAX_LENGTH;

    /**
     * Mandatory error message
     */
    private String mandatoryErrorMsg;

    /**
     * Custom error message
     */
    private String customErrorMsg;

    /**
     * Constructor inits a tooltip for the field
     */
    public CustomTextField() {
        // Inside the anonymous listeners `this` is the listener, so the field is captured here for
        // FieldErrorHandler.
        CustomTextField field = this;

        // init tooltip
        Tooltip tooltip = new Tooltip();
        TooltipUtil.hackTooltipStartTiming(tooltip);
        ImageView warning = new ImageView("/images/usb_status_nok.png");
        warning.setFitHeight(20d);
        warning.setPreserveRatio(true);
        tooltip.setGraphic(warning);

        // on hover
        hoverProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if (newValue) {
                    // The tooltip is set only while the error style is on, so a valid field shows
                    // nothing on hover.
                    if (getStyleClass().contains("error")) { // if this is an error
                        tooltip.setText(StringUtils.isBlank(getText()) ?
                                mandatoryErrorMsg : customErrorMsg); // set the corresponding error message
                        setTooltip(tooltip); // show tooltip
                    }
                } else {
                    // Clearing on hover exit means the next hover reads the current text and picks
                    // the matching message again.
                    setTooltip(null); // reset tooltip
                }
            }
        });

        // on focus lost
        focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if (!newValue) { // lost focus

                    // Blank text is always an error, whatever validate returns, so the field is in
                    // effect mandatory.
                    if (!StringUtils.isBlank(getText()) && validate(getText())) { // check value
                        FieldErrorHandler.removeErrorStyle(field); // remove error
                    } else {
                        FieldErrorHandler.addErrorStyle(field); // add error
                    }
                }
            }
        });
    }

    /**
     * With maxLength 100, 98 current characters and one selected character replaced by "abcd", the
     * total is 98-1+4=101, so only substring(0, 100-98+1)="abc" is inserted, giving 100. Truncated
     * text skips validateCharacter. Empty text is let through so that deletions still work.
     */
    @Override
    public void replaceText(int start, int end, String text) {
        // check if above max length
        if (StringUtils.length(getText()) - (end - start) + StringUtils.length(text) > maxLength) {
            // truncate string
            String truncatedText = StringUtils.substring(text, 0, maxLength - StringUtils.length(getText()) + (end - start));
            super.replaceText(start, end, truncatedText); // add truncated text
        } else if (validateCharacter(text) || "".equals(text)) { // check text
            super.replaceText(start, end, text); // add text
        }
    }

    @Override
    public void replaceSelection(String text) {
        if (validateCharacter(text) || "".equals(text)) { // check text
            super.replaceSelection(text); // add text
        }
    }

    @Override
    public boolean validateCharacter(String text) {
        // Accepts any text. Subclasses can override this to restrict the characters that may be
        // entered.
        return true;
    }

    @Override
    public boolean validate(String text) {
        return checkLength(text);
    }

    public boolean checkLength(String text) {
        int textLength = StringUtils.length(text);
        // StringUtils.length gives 0 for null, so both null and empty text fail.
        return textLength > 0 && textLength <= maxLength; // check max length
    }

    public void setMaxLength(int maxLength) {
        // Only later edits are checked against the new limit. Text already in the field is not
        // cut.
        this.maxLength = maxLength;
    }

    public void setMandatoryErrorMsg(String mandatoryErrorMsg) {
        this.mandatoryErrorMsg = mandatoryErrorMsg;
    }

    public void setCustomErrorMsg(String customErrorMsg) {
        this.customErrorMsg = customErrorMsg;
    }
}
