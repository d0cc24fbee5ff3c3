/*
 * Loads an FXML pane once when constructed and wraps it in an undecorated, application-modal
 * window. Each show centres that window over the given parent stage, using the pane's preferred
 * size. Closing hides the window and clears any effect on the parent's root node.
 */
package com.ixlalor.certeurope.framework.client.dialog;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public abstract class ModalDialog implements IDialog {

	protected Stage		parentStage;
	protected Stage		dialogStage;
	protected Pane		dialogPane	= null;

	protected FXMLLoader	loader;

	/**
	 * A null URL fails at once with NullPointerException, and FXML load errors are rethrown as
	 * UncheckedIOException.
	 */
	public ModalDialog(final URL resourceUrl, final Optional<ResourceBundle> bundle) {
		Preconditions.checkNotNull(resourceUrl);
		this.loader = new FXMLLoader();
		this.loader.setLocation(resourceUrl);
		bundle.ifPresent(b -> this.loader.setResources(b));
		try {
			this.dialogPane = this.loader.load();
			this.dialogStage = new Stage();
			this.dialogStage.initStyle(StageStyle.UNDECORATED);
			this.dialogStage.initModality(Modality.APPLICATION_MODAL);
			final Scene scene = new Scene(this.dialogPane);
			this.dialogStage.setScene(scene);
		} catch (final IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public void show(final Stage parentStage) {
		this.prepareShow(parentStage);
		this.dialogStage.show();
	}

	@Override
	public void showAndWait(final Stage parentStage) {
		this.prepareShow(parentStage);
		this.dialogStage.showAndWait();
	}

	@Override
	public void close() {
		// parentStage is set only by prepareShow, so it stays null if close runs before any show.
		if (this.dialogStage != null) {
			this.dialogStage.close();
		}
		if (this.parentStage != null) {
			this.parentStage.getScene().getRoot().setEffect(null);
		}
	}

	private void prepareShow(final Stage parentStage) {
		Preconditions.checkNotNull(parentStage);
		this.parentStage = parentStage;
		final double parentX = parentStage.getX();
		final double parentY = parentStage.getY();
		final double parentWidth = parentStage.getWidth();
		final double parentHeight = parentStage.getHeight();
		final double dialogWidth = this.dialogPane.getPrefWidth();
		final double dialogHeight = this.dialogPane.getPrefHeight();
		// The owner is set on the first show only, so later shows with another parent keep the
		// first owner but still centre on the new parent.
		if (this.dialogStage.getOwner() == null) {
			this.dialogStage.initOwner(parentStage);
		}
		// With parent x 100, parent width 800 and preferred width 400, x becomes 100 + 400 - 200 =
		// 300.
		this.dialogStage.setX(parentX + parentWidth / 2 - dialogWidth / 2);
		this.dialogStage.setY(parentY + parentHeight / 2 - dialogHeight / 2);
	}

}
