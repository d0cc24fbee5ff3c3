/*
 * Write contract that applies a whole input to the object with a given id and returns an Optional.
 */
package com.ixlalor.certeurope.framework.apps.service.fragment.writer;

import java.io.Serializable;
import java.util.Optional;

public interface FullUpdateService<ID extends Serializable, OBJECT, INPUT> {
	Optional<OBJECT> update(ID id, INPUT input);
}
