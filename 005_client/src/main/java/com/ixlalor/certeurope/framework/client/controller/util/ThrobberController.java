/*
 * Controls a busy indicator whose message can be changed and which is hidden by sending its pane
 * to the back.
 */
package com.ixlalor.certeurope.framework.client.controller.util;

import com.ixlalor.certeurope.framework.client.controller.ViewController;

import java.util.Objects;

import javafx.fxml.FXML;
import javafx.scene.control.Label;

public class ThrobberController extends ViewController {
	
	@FXML
	private Label message;

	public void stop() {
		mainPane.toBack();
	}
	
	public void setMsg(String msg) {
		// The label is optional in the FXML, so with no message node setMsg does nothing.
		if (Objects.nonNull(message)) {
			message.setText(msg);
		}
	}

}
