/*
 * A single action taking no arguments and returning nothing, usable as a lambda.
 */
package com.ixlalor.certeurope.framework.client.utils;

@FunctionalInterface
public interface Executor {

	public void apply();

}
