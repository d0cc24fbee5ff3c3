/*
 * A dialog that is shown over a parent stage, either without blocking or until closed, and then
 * closed.
 */
package com.ixlalor.certeurope.framework.client.dialog;

import javafx.stage.Stage;

public interface IDialog {

	public void show(Stage parentStage);

	public void showAndWait(Stage parentStage);

	public void close();

}
