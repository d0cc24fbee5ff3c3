/*
 * Start step of the IAS activation flow: after the base start it moves focus to the activate
 * button, and activating simply reports success to the workflow with no further work.
 */
package com.ixlalor.certeurope.trustedkeymanager.controller.activation.ias;

import com.ixlalor.certeurope.trustedkeymanager.controller.activation.AbstractStartActivationController;

import javafx.fxml.FXML;

public class IASStartActivationController extends AbstractStartActivationController<IASActivationController> {

	@Override
	public void start(IASActivationController parent) {
		super.start(parent);
		getMainPane().requestFocus();
		activate.requestFocus();
	}

	@Override
	@FXML
	protected void handleActivate() {
		success();
	}

}
