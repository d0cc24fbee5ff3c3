/*
 * Write contract that creates an object from an input value and returns it wrapped in an Optional.
 */
package com.ixlalor.certeurope.framework.apps.service.fragment.writer;

import java.io.Serializable;
import java.util.Optional;

public interface CreateService<ID extends Serializable, OBJECT, INPUT> {
	Optional<OBJECT> create(INPUT object);
}
