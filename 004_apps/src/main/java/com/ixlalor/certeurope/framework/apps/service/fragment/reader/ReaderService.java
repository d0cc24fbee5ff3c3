/*
 * Combines single-id lookup with filtered bulk fetching and counting into one read contract.
 */
package com.ixlalor.certeurope.framework.apps.service.fragment.reader;

import java.io.Serializable;

public interface ReaderService<ID extends Serializable, OBJECT> extends FetchService<ID, OBJECT>, FetchAllService<OBJECT> {
}
