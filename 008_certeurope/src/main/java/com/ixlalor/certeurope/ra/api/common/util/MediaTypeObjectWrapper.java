/*
 * Holds a value to be serialized together with the Subset passed alongside it, both set by the
 * constructor and read back through getters.
 */
package com.ixlalor.certeurope.ra.api.common.util;

import com.ixlalor.jcore.rest.serializer.subset.Subset;

/**
 * Context of an object to serialize.
 * 
 */
public class MediaTypeObjectWrapper {

    /**
     * Fields are package-private and not final, so code in this package can reassign them after
     * construction.
     */
    Subset subset;
    Object value;

    public MediaTypeObjectWrapper(Subset subset, Object value) {
        this.subset = subset;
        this.value = value;
    }

    public Subset getSubset() {
        return subset;
    }

    public Object getValue() {
        return value;
    }
}
