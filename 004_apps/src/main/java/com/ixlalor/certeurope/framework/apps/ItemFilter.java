package com.ixlalor.certeurope.framework.apps;

/**
 * Criteria that narrow a {@link com.ixlalor.certeurope.framework.apps.service.fragment.reader.FetchAllService} query.
 */
public interface ItemFilter {
}
