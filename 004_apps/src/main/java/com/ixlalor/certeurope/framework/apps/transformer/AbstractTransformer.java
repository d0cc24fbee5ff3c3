/*
 * Base transformer that creates outputs by reflection and sends every update through a
 * null-checked hook. Subclasses supply the output class and the update step.
 */
package com.ixlalor.certeurope.framework.apps.transformer;

import com.google.common.base.Preconditions;

public abstract class AbstractTransformer<OUTPUT, INPUT> implements Transformer<OUTPUT, INPUT> {

	@Override
	public final void updateOutput(OUTPUT output, INPUT input) {
		Preconditions.checkArgument(input != null);
		Preconditions.checkArgument(output != null);
		internalUpdateOutput(output, input);
	}

	protected abstract void internalUpdateOutput(OUTPUT output, INPUT input);

	@Override
	public OUTPUT toOutput(INPUT model) {
		try {
			// The output class needs an accessible no-argument constructor. Otherwise the
			// reflection error is rethrown as an unchecked RuntimeException.
			OUTPUT toReturn = getOutputClass().newInstance();
			updateOutput(toReturn, model);
			return toReturn;
		} catch (InstantiationException | IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	protected abstract Class<? extends OUTPUT> getOutputClass();
}
