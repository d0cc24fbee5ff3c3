package com.ixlalor.certeurope.ra.client.common.util;

import com.ixlalor.jcore.rest.serializer.subset.Subset;

/**
 * Wraps an object to be sent by a REST client as request body. Contains a sub-set label to be used as JSON properties
 * filter. The wrapper is to be used with the {@link RestClientObjectMapper} class which will apply the required sub-set
 * filter.
 * 
 * 
 * @see Subset
 * @see ShareMessageConverter
 */
public class MediaTypeObjectWrapper {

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
