/*
 * Base for the first step of an activation workflow: a step controller whose Enter key runs the
 * subclass's activation action, but only while the injected activate button is enabled.
 */
package com.ixlalor.certeurope.trustedkeymanager.controller.activation;

import com.ixlalor.certeurope.framework.client.controller.workflow.AbstractWorkflowController;
import com.ixlalor.certeurope.framework.client.controller.workflow.AbstractWorkflowStepController;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

public abstract class AbstractStartActivationController<T extends AbstractWorkflowController> extends
		AbstractWorkflowStepController<T, Void> {

	@FXML
	protected Button activate;

	@Override
	public void handleKeyPressed(KeyEvent e) {
		// Checking the button's disabled state keeps Enter from getting past whatever condition
		// disabled the button.
		if (e.getCode().equals(KeyCode.ENTER) && !activate.isDisabled())
			handleActivate();
	}

	protected abstract void handleActivate();

}
