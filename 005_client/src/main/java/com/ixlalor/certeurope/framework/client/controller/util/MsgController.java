/*
 * Shows a modal-style message or error panel and runs an optional OK callback. Each call to start
 * sets up both buttons from a ButtonConfigurer, saves the current OK label, sets the texts and
 * brings the main pane to the front. It also installs Enter and Escape key handling and swaps the
 * style class between message and error. handleOK and handleCancel then restore the saved OK label
 * and hide the pane. handleOK hides it only when the OK configurer allowed it, then runs the
 * callback. start must run before either handler, because okCallback and oldOkLabel are only set
 * there.
 */
package com.ixlalor.certeurope.framework.client.controller.util;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.ixlalor.certeurope.framework.client.controller.ViewController;

import java.net.URL;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.AnchorPane;

public class MsgController extends ViewController {

	@FXML
	AnchorPane msgPane;

	@FXML
	Label title;

	@FXML
	Label msg;

	@FXML
	Button ok;

	@FXML
	Button cancel;

	/**
	 * Set on every start, and empty when the OK configurer had no callback.
	 */
	private Optional<Runnable> okCallback;

	/**
	 * When false, OK runs the callback but leaves the panel in front.
	 */
	private boolean okGoBack = true;

	/**
	 * Label OK had before start replaced it, so a custom text lasts for one message only.
	 */
	private String oldOkLabel;

	public static final ButtonConfigurer buttonConfigurer() {
		return new ButtonConfigurer();
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// hidden buttons take no room in the layout
		ok.managedProperty().bind(ok.visibleProperty());
		cancel.managedProperty().bind(cancel.visibleProperty());
	}

	public void start(String title, String msg, Optional<Runnable> callback, boolean cancellable, boolean error) {
		// Keeps the older signature: only the callback goes to OK, only visibility to Cancel, and
		// both keep their default text and goBack true.
		start(title, msg, buttonConfigurer().callback(callback.orElse(null)), buttonConfigurer().visibility(cancellable), error);
	}

	public void start(String title, String msg, ButtonConfigurer okConfigurer, ButtonConfigurer cancelConfigurer, boolean error) {
		if (Objects.isNull(okConfigurer)) {
			okConfigurer = buttonConfigurer();
		}
		if (Objects.isNull(cancelConfigurer)) {
			cancelConfigurer = buttonConfigurer();
		}

		// final reference
		boolean cancellable = cancelConfigurer.visibility;
		boolean okable = okConfigurer.visibility;
		// Captured before configure, which may overwrite the label with a custom text.
		oldOkLabel = ok.getText();
		okConfigurer.configure(ok);
		cancelConfigurer.configure(cancel);
		
		okGoBack = okConfigurer.goBack;
		this.msg.setText(msg);
		this.title.setText(title);
		
		mainPane.toFront();
		
		okCallback = Optional.ofNullable(okConfigurer.callback);

		mainPane.setOnKeyPressed(event -> {
			KeyCode code = event.getCode();
			// Every key is consumed, so no key press reaches parent nodes while the message is
			// shown.
			event.consume();
			switch (code) {
			case ENTER:
				if (okable) {
					handleOK();
				}
				break;
			case ESCAPE:
				if (cancellable) {
					handleCancel();
				}
				break;
			default:
				break;
			}
		});

		mainPane.requestFocus();
		// Both classes are cleared first, so repeated calls never stack "msg_stack" and
		// "error_stack" together.
		msgPane.getStyleClass().removeAll("msg_stack", "error_stack");
		msgPane.getStyleClass().remove(error ? "msg_stack" : "error_stack");
		msgPane.getStyleClass().add(error ? "error_stack" : "msg_stack");
	}

	/**
	 * Restores the label before hiding, so the next start saves the normal label again.
	 */
	public void handleOK() {
		resetButtonLabel();
		if (okGoBack) {
			mainPane.toBack();
		}
		okCallback.ifPresent(c -> c.run());
	}

	public void handleCancel() {
		resetButtonLabel();
		mainPane.toBack();
	}

	private void resetButtonLabel() {
		ok.setText(oldOkLabel);
	}

	/**
	 * Fluent builder for one button; the defaults are visible, the current text kept, goBack true
	 * and no callback.
	 */
	public static final class ButtonConfigurer {
		private boolean visibility = true;
		private String text;
		private boolean goBack = true;
		private Runnable callback;

		private ButtonConfigurer() {
		}

		public ButtonConfigurer visibility(boolean visibility) {
			this.visibility = visibility;
			return this;
		}
		
		public ButtonConfigurer text(String text) {
			this.text = text;
			return this;
		}

		public ButtonConfigurer goBack(boolean goBack) {
			this.goBack = goBack;
			return this;
		}

		public ButtonConfigurer callback(Runnable callback) {
			this.callback = callback;
			return this;
		}
		
		/**
		 * A null or empty text leaves the button's current label unchanged; goBack and callback
		 * are read by start, not applied here.
		 */
		private void configure(Button button) {
			Preconditions.checkArgument(Objects.nonNull(button));
			button.setVisible(this.visibility);
			if (!Strings.isNullOrEmpty(text)) {
				button.setText(text);
			}
		}
	}
}
