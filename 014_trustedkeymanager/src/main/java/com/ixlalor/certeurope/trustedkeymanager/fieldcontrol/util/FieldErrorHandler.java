/*
 * Marks invalid JavaFX input controls with the "error" CSS style class and can take it off again.
 * applyErrorStyle flags a CustomTextField whose text is blank or fails its own validate, or a
 * ComboBox with nothing selected, and returns whether it flagged the control. It never clears the
 * class, so callers call removeErrorStyle once a field is valid.
 */
package com.ixlalor.certeurope.trustedkeymanager.fieldcontrol.util;

import com.ixlalor.certeurope.trustedkeymanager.fieldcontrol.CustomTextField;

import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;

import org.apache.commons.lang3.StringUtils;

public class FieldErrorHandler {

	public static final String ERROR_CSS = "error";

	/**
	 * The contains check keeps the class from being listed twice, since a style class list accepts
	 * duplicates and one remove would then leave a copy behind.
	 */
	public static void addErrorStyle(Control field) {
		if (!field.getStyleClass().contains(ERROR_CSS)) {
			field.getStyleClass().add(ERROR_CSS);
		}
	}

	public static void removeErrorStyle(Control field) {
		if (field.getStyleClass().contains(ERROR_CSS)) {
			field.getStyleClass().remove(ERROR_CSS);
		}
	}

	public static boolean applyErrorStyle(Control invalidField) {
		if (CustomTextField.class.isInstance(invalidField)) {
			CustomTextField invalidTextField = CustomTextField.class.cast(invalidField);
			if (StringUtils.isBlank(invalidTextField.getText()) || !invalidTextField.validate(invalidTextField.getText())) {
				addErrorStyle(invalidField);
				return true;
			}
		} else if (ComboBox.class.isInstance(invalidField)) {
			ComboBox cb = ComboBox.class.cast(invalidField);
			if (cb.getSelectionModel().isEmpty()) {
				addErrorStyle(invalidField);
				return true;
			}
		}

		return false;
	}

}
