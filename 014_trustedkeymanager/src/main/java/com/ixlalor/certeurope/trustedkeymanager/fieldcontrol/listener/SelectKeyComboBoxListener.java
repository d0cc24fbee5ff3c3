/*
 * Adds keyboard behaviour to one combo box. A key-pressed filter selects the first item whose text
 * starts with the letters typed so far, and routes TAB to the given neighbour controls. Focus and
 * value listeners toggle an error style and tooltip depending on whether an item is selected. The
 * typed prefix is shared state and is reset whenever the focus changes.
 */
package com.ixlalor.certeurope.trustedkeymanager.fieldcontrol.listener;

import com.ixlalor.certeurope.trustedkeymanager.fieldcontrol.util.FieldErrorHandler;
import com.ixlalor.certeurope.trustedkeymanager.fieldcontrol.util.TooltipUtil;

import java.util.Objects;

import javafx.event.EventHandler;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.apache.commons.lang3.StringUtils;

/**
 * Lets the user pick a combo box item by typing the start of its label, moves the focus to the previous / next field
 * on TAB, and marks the combo box as an error (with a tooltip) when it loses the focus without a selection.
 */
public class SelectKeyComboBoxListener implements EventHandler<KeyEvent> {

    private final ComboBox<?> comboBox;
    private final Control previous;
    private final Control next;
    private final Tooltip tooltip = new Tooltip();
    /**
     * Prefix accumulated since the last focus change or failed match.
     */
    private String typed = "";

    public SelectKeyComboBoxListener(ComboBox<?> comboBox, Control previous, Control next, String errorMsg) {
        this.comboBox = comboBox;
        this.previous = previous;
        this.next = next;
        tooltip.setText(errorMsg);
        TooltipUtil.hackTooltipStartTiming(tooltip);
        // Registered as a filter, not a handler, so it sees key presses before the combo box's own
        // handling and can consume them.
        comboBox.addEventFilter(KeyEvent.KEY_PRESSED, this);
        comboBox.focusedProperty().addListener((observable, oldValue, focused) -> {
            typed = "";
            if (!focused) {
                validate();
            }
        });
        // A null value is ignored here, so clearing the selection shows no error until the combo
        // box loses focus.
        comboBox.valueProperty().addListener((observable, oldValue, newValue) -> {
            if (Objects.nonNull(newValue)) {
                validate();
            }
        });
    }

    @Override
    public void handle(KeyEvent event) {
        if (event.getCode() == KeyCode.TAB) {
            Control target = event.isShiftDown() ? previous : next;
            // With no control on that side, the event is left unconsumed and the default TAB
            // traversal applies.
            if (Objects.nonNull(target)) {
                target.requestFocus();
                event.consume();
            }
        } else if (event.getCode().isLetterKey() || event.getCode().isDigitKey()) {
            typed += event.getText();
            // If the longer prefix matches nothing, matching restarts from the key just pressed.
            // With items France and Finland, typing f then i selects Finland; typing x next tries
            // fix, then x alone, and when x also fails the selection stays on Finland.
            if (!selectFirstStartingWith(typed)) {
                typed = event.getText();
                selectFirstStartingWith(typed);
            }
            event.consume();
        }
    }

    private boolean selectFirstStartingWith(String prefix) {
        for (int i = 0; i < comboBox.getItems().size(); i++) {
            // Items are matched by their toString text, case-insensitively and in list order.
            if (StringUtils.startsWithIgnoreCase(String.valueOf(comboBox.getItems().get(i)), prefix)) {
                comboBox.getSelectionModel().select(i);
                return true;
            }
        }
        return false;
    }

    private void validate() {
        if (comboBox.getSelectionModel().isEmpty()) {
            FieldErrorHandler.addErrorStyle(comboBox);
            comboBox.setTooltip(tooltip);
        } else {
            FieldErrorHandler.removeErrorStyle(comboBox);
            comboBox.setTooltip(null);
        }
    }
}
