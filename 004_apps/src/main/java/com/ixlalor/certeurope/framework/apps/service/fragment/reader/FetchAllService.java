/*
 * Read contract that returns every object matching an ItemFilter, plus a count of those matches.
 */
package com.ixlalor.certeurope.framework.apps.service.fragment.reader;

import com.ixlalor.certeurope.framework.apps.ItemFilter;

import java.util.Collection;

public interface FetchAllService<OBJECT> {

    Collection<OBJECT> fetchAll(ItemFilter filter);

    long count(ItemFilter filter);
}
