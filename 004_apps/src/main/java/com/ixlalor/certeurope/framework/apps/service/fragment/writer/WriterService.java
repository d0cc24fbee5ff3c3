/*
 * Groups create, update, patch and delete into one write contract over shared id, object and input
 * types.
 */
package com.ixlalor.certeurope.framework.apps.service.fragment.writer;

import java.io.Serializable;

public interface WriterService<ID extends Serializable, OBJECT, INPUT>
		extends CreateService<ID, OBJECT, INPUT>, UpdateService<ID, OBJECT, INPUT>, DeleteService<ID> {
}
