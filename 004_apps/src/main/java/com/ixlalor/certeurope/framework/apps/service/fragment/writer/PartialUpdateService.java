/*
 * Write contract that applies a patch input to the object with a given id and returns the outcome
 * as an Optional.
 */
package com.ixlalor.certeurope.framework.apps.service.fragment.writer;

import java.io.Serializable;
import java.util.Optional;

public interface PartialUpdateService<ID extends Serializable, OBJECT, INPUT> {
	Optional<OBJECT> patch(ID id, INPUT patch);
}
