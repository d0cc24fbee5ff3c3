/*
 * Contract that produces a new output object from an input model.
 */
package com.ixlalor.certeurope.framework.apps.transformer;

public interface Creator<OUTPUT, INPUT> {

	OUTPUT toOutput(INPUT model);

}
