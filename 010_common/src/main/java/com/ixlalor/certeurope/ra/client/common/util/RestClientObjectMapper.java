/*
 * Jackson mapper for the REST client that applies a per-value subset when serializing. A
 * MediaTypeObjectWrapper is unwrapped, and its inner value is written through the writer obtained
 * for its subset. Any other value goes through the inherited serialization.
 */
package com.ixlalor.certeurope.ra.client.common.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.ixlalor.jcore.rest.serializer.converter.ShareObjectMapper;
import com.ixlalor.jcore.rest.serializer.subset.Subset;

import java.io.IOException;

/**
 * JSON object mapper implementation for the REST client
 */
public class RestClientObjectMapper extends ShareObjectMapper {
    private static final long serialVersionUID = 5935854763024306439L;

    @Override
    public void writeValue(JsonGenerator jgen, Object value) throws IOException {
        Subset subset = null;
        Object object = value;
        if (value instanceof MediaTypeObjectWrapper) {
            subset = ((MediaTypeObjectWrapper) value).getSubset();
            object = ((MediaTypeObjectWrapper) value).getValue();
        }

        // A wrapper with a null subset still has only its inner value written, not the wrapper
        // itself.
        if (subset != null) {
            writer(subset).writeValue(jgen, object);
        }
        else {
            super.writeValue(jgen, object);
        }
    }

}
