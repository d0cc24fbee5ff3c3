/*
 * Ends the configuration check by sending the view's main pane behind its sibling nodes.
 */
package com.ixlalor.certeurope.framework.client.controller.util;

import com.ixlalor.certeurope.framework.client.controller.ViewController;

public class CheckConfigurationController extends ViewController {

	public void finish() {
		mainPane.toBack();
	}

}
