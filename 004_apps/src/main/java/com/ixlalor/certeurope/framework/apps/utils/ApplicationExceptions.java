/*
 * Non-instantiable holder for the application's unchecked exception types, such as
 * AlreadyExistException.
 */
package com.ixlalor.certeurope.framework.apps.utils;

public class ApplicationExceptions {
	private ApplicationExceptions() {
		throw new AssertionError();
	}

	public static class AlreadyExistException extends RuntimeException {

	}
}
