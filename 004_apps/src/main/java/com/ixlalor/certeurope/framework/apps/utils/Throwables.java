/*
 * Utility that builds lazy exception suppliers from a message and an exception factory, for use
 * with calls such as Optional.orElseThrow.
 */
package com.ixlalor.certeurope.framework.apps.utils;

import com.google.common.base.Preconditions;

import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

public final class Throwables {
	private Throwables() {
		throw new AssertionError();
	}

	public static final <E extends Throwable> Supplier<E> buildThrowable(String message,
			Function<String, E> function) {
		// Both arguments are checked eagerly, so a bad argument fails when the supplier is built
		// and not when it is used.
		Preconditions.checkArgument(Objects.nonNull(message) && !message.isEmpty(), "message cannot be null or empty");
		Preconditions.checkArgument(function != null, "function cannot be null");

		// Each get call creates a fresh exception.
		return () -> function.apply(message);
	}
}
