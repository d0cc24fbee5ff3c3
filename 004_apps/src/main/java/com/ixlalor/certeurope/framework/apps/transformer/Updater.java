/*
 * Contract that writes an input model's values into an existing output object.
 */
package com.ixlalor.certeurope.framework.apps.transformer;

public interface Updater<OUTPUT, INPUT> {

	void updateOutput(OUTPUT output, INPUT model);

}
