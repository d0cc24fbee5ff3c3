/*
 * Read contract that looks up one object by its serializable id and returns an Optional.
 */
package com.ixlalor.certeurope.framework.apps.service.fragment.reader;

import java.io.Serializable;
import java.util.Optional;

public interface FetchService<ID extends Serializable, OBJECT> {
	Optional<OBJECT> fetch(ID id);
}
