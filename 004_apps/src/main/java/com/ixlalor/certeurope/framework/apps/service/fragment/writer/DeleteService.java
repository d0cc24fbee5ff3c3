/*
 * Write contract that removes the object identified by a serializable id and returns nothing.
 */
package com.ixlalor.certeurope.framework.apps.service.fragment.writer;

import java.io.Serializable;

public interface DeleteService<ID extends Serializable> {
	void delete(ID id);
}
