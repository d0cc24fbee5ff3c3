/*
 * Merges the full-update and patch contracts so that one implementation serves both over the same
 * id, object and input types.
 */
package com.ixlalor.certeurope.framework.apps.service.fragment.writer;

import java.io.Serializable;

public interface UpdateService<ID extends Serializable, OBJECT, INPUT>
		extends FullUpdateService<ID, OBJECT, INPUT>, PartialUpdateService<ID, OBJECT, INPUT> {
}
