/*
 * Base for a controller that hosts a sequence of workflow steps; it tracks the step now shown and
 * requires subclasses to define cancelling.
 */
package com.ixlalor.certeurope.framework.client.controller.workflow;

import com.ixlalor.certeurope.framework.client.ApplicationDelegate;
import com.ixlalor.certeurope.framework.client.controller.ViewController;

public abstract class AbstractWorkflowController<T extends ApplicationDelegate> extends ViewController<T> {

	/**
	 * Written by each step's start, so it holds whichever step was started last.
	 */
	AbstractWorkflowStepController currentStep;
	
	public AbstractWorkflowStepController getCurrentStep() {
		return currentStep;
	}

	public void setCurrentStep(AbstractWorkflowStepController currentStep) {
		this.currentStep = currentStep;
	}

	public abstract void handleCancel();
}
