/*
 * Unwraps MediaTypeObjectWrapper values before JSON serialization, writing the inner value with a
 * writer built for the wrapper's subset when one is set, or with the inherited serialization
 * otherwise.
 */
package com.ixlalor.certeurope.ra.api.common.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.ixlalor.jcore.rest.serializer.converter.ShareObjectMapper;
import com.ixlalor.jcore.rest.serializer.subset.Subset;

import java.io.IOException;

/**
 * Object mapper serializing wrapped values with the subset of their media type.
 * 
 */
public class RestClientObjectMapper extends ShareObjectMapper {

    private static final long serialVersionUID = 5935854763024306439L;

    @Override
    public void writeValue(JsonGenerator jgen, Object value) throws IOException {

        // A wrapper without a subset is still unwrapped, so only its inner value reaches the
        // inherited writer.
        Subset subset = null;
        Object object = value;
        if (value instanceof MediaTypeObjectWrapper) {
            subset = ((MediaTypeObjectWrapper) value).getSubset();
            object = ((MediaTypeObjectWrapper) value).getValue();
        }
        // Unwrapped values keep subset null and take the inherited path.
        if (subset != null) {
            writer(subset).writeValue(jgen, object);
        } else {
            super.writeValue(jgen, object);
        }
    }
}
